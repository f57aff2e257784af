/*
 * Wraps the key store of a running server together with a KeyStoreLoader, so that callers can look
 * up entries, test aliases and store secret keys. getInstance takes both from a KeyManagerContext.
 * getEntry turns a key entry into an EKMPrivateKey or an EKMSecretKey. setEntry puts a secret key
 * in and then hands the whole store to the loader to save. Key store exceptions are wrapped in a
 * KeyManagerException with the original as its cause.
 */
package com.ibm.keymanager.datacollection;

import com.ibm.keymanager.KeyManagerContext;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.keystore.KeyStoreLoader;

import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Hashtable;

import javax.crypto.SecretKey;

/**
 * The entries of the key store of a running server, as the server and the
 * admin commands see them: private keys with their certificate chain
 * ({@link EKMPrivateKey}) and secret keys ({@link EKMSecretKey}).
 */
public class EKMKeyStoreInfoFW {

    /**
     * The object the context returned; setEntry changes it directly.
     */
    private final KeyStore keyStore;
    private final KeyStoreLoader loader;

    private EKMKeyStoreInfoFW(KeyStore keyStore, KeyStoreLoader loader) {
        this.keyStore = keyStore;
        this.loader = loader;
    }

    /**
     * @param context the context of the running server
     * @return the entries of the context's key store
     * @throws KeyManagerException when the context has no key store
     */
    public static EKMKeyStoreInfoFW getInstance(KeyManagerContext context) throws KeyManagerException {
        // A null context and a context without a key store end in the same exception, which
        // carries no message.
        if (context == null || context.getKeyStore() == null)
            throw new KeyManagerException();
        return new EKMKeyStoreInfoFW(context.getKeyStore(),
                KeyStoreLoader.getInstance(context.getConfig(), context.getDebug()));
    }

    /**
     * Gives the entry of an alias: an {@link EKMPrivateKey} or an {@link EKMSecretKey}
     * for a key entry, the certificate for a certificate entry, null when there is none.
     *
     * @param alias    the alias of the entry
     * @param password the password of the key
     * @return the entry, or null
     * @throws KeyManagerException when the key can't be recovered
     */
    public Object getEntry(String alias, char[] password) throws KeyManagerException {
        try {
            // An unknown alias gives null rather than an exception.
            if (!keyStore.containsAlias(alias))
                return null;
            if (keyStore.isCertificateEntry(alias))
                return keyStore.getCertificate(alias);
            // The password is used only here; a wrong password surfaces as a KeyManagerException
            // from the catch below.
            Key key = keyStore.getKey(alias, password);
            if (key instanceof PrivateKey)
                return new EKMPrivateKey((PrivateKey) key, keyStore.getCertificateChain(alias));
            // The secret-key wrapper gets an empty attribute table, because no attributes are read
            // from the store.
            if (key instanceof SecretKey)
                return new EKMSecretKey((SecretKey) key, alias, new Hashtable());
            // A key that is neither private nor secret is returned as it is.
            return key;
        } catch (Exception e) {
            throw new KeyManagerException(e.toString(), e);
        }
    }

    /**
     * @param alias an alias
     * @return true when the key store has an entry of that alias
     * @throws KeyManagerException when the key store can't be read
     */
    public boolean containsEntry(String alias) throws KeyManagerException {
        try {
            return keyStore.containsAlias(alias);
        } catch (Exception e) {
            throw new KeyManagerException(e.toString(), e);
        }
    }

    /**
     * Puts a secret key into the key store under its alias, and writes the
     * key store to its file.
     *
     * @param key      the key
     * @param password the password that protects the key
     * @throws KeyManagerException when the key store refuses the key
     */
    public void setEntry(EKMSecretKey key, char[] password) throws KeyManagerException {
        try {
            keyStore.setEntry(key.getAlias(), new KeyStore.SecretKeyEntry((SecretKey) key.getKey()),
                    new KeyStore.PasswordProtection(password));
        } catch (Exception e) {
            throw new KeyManagerException(e.toString(), e);
        }
        // Saving happens only after the store took the entry, since a failure throws before this
        // line; save is given the whole key store.
        loader.save(keyStore);
    }
}

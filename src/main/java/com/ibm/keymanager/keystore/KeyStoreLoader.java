/*
 * Keeps one process-wide holder of the key stores read from files named in Config. read loads a
 * store and caches it with a copy of its password; loadKeyManagers and loadTrustManagers reuse
 * those cached stores; reloadAll and save refresh or write them in place; and removeAll wipes
 * them. loadKeyStore also records the most recent store, which getKeyStore serves to
 * KeyGroupManager. All instance methods synchronize on the single instance, and each getInstance
 * call replaces its config and debug.
 */
package com.ibm.keymanager.keystore;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.config.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Loads the key stores that the configuration names, and the key managers and
 * trust managers made from them (one loader per process).
 * <p>
 * A key store is named by the prefix of its settings in the configuration:
 * the setting <code>name + ".file"</code> gives the path of the key-store file
 * and <code>name + ".type"</code> its type (the JDK's default type when it is
 * not set). Each key store loaded is kept under its name, with its password,
 * until {@link #removeAll()}: key managers asked for again without a password
 * are made from the key store already loaded under that name.
 * </p>
 */
public class KeyStoreLoader {

    /** Suffix of the setting that gives the file of a key store. */
    static final String FILE = ".file";

    /** Suffix of the setting that gives the type of a key store. */
    static final String TYPE = ".type";

    private static final String CLASS_NAME = KeyStoreLoader.class.getName();

    private static KeyStoreLoader instance;

    private Config config;
    private KMSDebug debug;

    // the key stores loaded, and their passwords, by name
    private final Map stores = new HashMap();
    /**
     * Passwords are kept as clones made in read, so removeAll can blank them without touching the
     * caller's array.
     */
    private final Map passwords = new HashMap();

    // the key store that loadKeyStore loaded last
    private KeyStore keyStore;

    private KeyStoreLoader() {
    }

    /**
     * Returns the loader of this process, which reads the given configuration
     * from now on.
     *
     * @param config the configuration naming the key stores
     * @param debug  the debug facility
     * @return the loader
     * @throws KeyManagerException when no configuration is given
     */
    public static synchronized KeyStoreLoader getInstance(Config config, KMSDebug debug) throws KeyManagerException {
        if (config == null)
            throw new KeyManagerException();
        // Created lazily under the class lock. Later calls keep the same cached stores but swap in
        // the new config, so file paths for later reads come from the latest config.
        if (instance == null)
            instance = new KeyStoreLoader();
        instance.config = config;
        instance.debug = debug;
        return instance;
    }

    /**
     * Loads the key store of a name and keeps it as the one {@link #getKeyStore()} gives.
     *
     * @param name     the prefix of the key store's settings
     * @param password the password of the key store
     * @param create   true to give a new empty key store when its file does not exist yet
     * @return the key store
     * @throws KeyManagerException when the key store can't be loaded
     */
    public synchronized KeyStore loadKeyStore(String name, char[] password, boolean create) throws KeyManagerException {
        KeyStore ks = read(name, password, create);
        // Set only after read succeeds, so a failed load leaves the previous store as
        // getKeyStore's answer.
        keyStore = ks;
        return ks;
    }

    /**
     * Makes the key managers of the key store of a name.
     *
     * @param name     the prefix of the key store's settings
     * @param password the password of the key store and its keys; null to use
     *                 the key store already loaded under that name, and its password
     * @return the key managers
     * @throws KeyManagerException when the key store can't be loaded or its keys recovered
     */
    public synchronized KeyManager[] loadKeyManagers(String name, char[] password) throws KeyManagerException {
        KeyStore ks = null;
        // With a null password, a cached store and its kept password are used. When nothing is
        // cached, both stay null and the store is read from its file without a password.
        if (password == null) {
            ks = (KeyStore) stores.get(name);
            password = (char[]) passwords.get(name);
        }
        // A non-null password always rereads the file and replaces the cached store and password.
        if (ks == null)
            ks = read(name, password, false);
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The same password opens the store and recovers its keys, so a key with a different
            // password fails here.
            kmf.init(ks, password);
            return kmf.getKeyManagers();
        } catch (Exception e) {
            throw failure("loadKeyManagers", e);
        }
    }

    /**
     * Makes the trust managers of the key store of a name: the one already
     * loaded under that name, or else the key store read without a password.
     *
     * @param name the prefix of the key store's settings
     * @return the trust managers
     * @throws KeyManagerException when the key store can't be loaded
     */
    public synchronized TrustManager[] loadTrustManagers(String name) throws KeyManagerException {
        // Trust managers need no password: a cached store is reused; otherwise the file is read
        // with a null password, and that store is cached.
        KeyStore ks = (KeyStore) stores.get(name);
        if (ks == null)
            ks = read(name, null, false);
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            return tmf.getTrustManagers();
        } catch (Exception e) {
            throw failure("loadTrustManagers", e);
        }
    }

    /**
     * Forgets every key store loaded and clears the passwords kept.
     */
    public synchronized void removeAll() {
        for (Iterator it = passwords.values().iterator(); it.hasNext();) {
            char[] pw = (char[]) it.next();
            // Overwrites the kept clones in place before they are dropped; null entries come from
            // reads without a password.
            if (pw != null)
                Arrays.fill(pw, ' ');
        }
        passwords.clear();
        stores.clear();
        // Clearing the last-loaded store makes KeyGroupManager fall back to the context's key
        // store.
        keyStore = null;
    }

    /**
     * @return the key store that {@link #loadKeyStore} loaded last, or null
     */
    public synchronized KeyStore getKeyStore() {
        return keyStore;
    }

    /**
     * Reads every key store loaded again from its file, into the same
     * KeyStore object, so that each holder of it sees the entries the file
     * has now.
     *
     * @throws KeyManagerException when a key store can't be read
     */
    public synchronized void reloadAll() throws KeyManagerException {
        for (Iterator it = stores.keySet().iterator(); it.hasNext();) {
            String name = (String) it.next();
            // Loads into the cached object rather than a new one, so references held by earlier
            // callers see the fresh entries; the first store that fails stops the rest.
            load((KeyStore) stores.get(name), name, (char[]) passwords.get(name), false);
        }
    }

    /**
     * Writes a key store loaded by this loader back to its file, with its
     * password. A key store the loader did not load is left alone.
     *
     * @param ks the key store
     * @throws KeyManagerException when the file can't be written
     */
    public synchronized void save(KeyStore ks) throws KeyManagerException {
        for (Iterator it = stores.keySet().iterator(); it.hasNext();) {
            String name = (String) it.next();
            // Compared by identity, so an equal but separate KeyStore is not saved, while a store
            // cached under two names is written to both files.
            if (stores.get(name) != ks)
                continue;
            try {
                // The file comes from the current config's setting for this name, and the store's
                // kept password protects it.
                FileOutputStream out = new FileOutputStream(file(name));
                try {
                    ks.store(out, (char[]) passwords.get(name));
                } finally {
                    out.close();
                }
            } catch (Exception e) {
                throw failure("save", e);
            }
        }
    }

    // Reads the key store of a name from its file and keeps it under the name.
    private KeyStore read(String name, char[] password, boolean create) throws KeyManagerException {
        // A missing name.type setting falls back to KeyStore.getDefaultType(); an unknown type
        // fails here before any file is touched.
        Object type = config.get(name + TYPE);
        KeyStore ks;
        try {
            ks = KeyStore.getInstance(type == null ? KeyStore.getDefaultType() : type.toString());
        } catch (Exception e) {
            throw failure("read", e);
        }
        load(ks, name, password, create);
        // Cached only after a successful load, so a failed read leaves any earlier store under
        // this name in place.
        stores.put(name, ks);
        passwords.put(name, password == null ? null : (char[]) password.clone());
        return ks;
    }

    // Loads a key store from the file of its name.
    private void load(KeyStore ks, String name, char[] password, boolean create) throws KeyManagerException {
        File f = file(name);
        try {
            // create only matters when the file is missing, and then a new empty store is
            // initialized; an existing file is always loaded.
            if (create && !f.exists()) {
                ks.load(null, password);
            } else {
                FileInputStream in = new FileInputStream(f);
                try {
                    ks.load(in, password);
                } finally {
                    // Closed in finally so that a wrong password or a corrupt file does not leak
                    // the stream.
                    in.close();
                }
            }
        } catch (Exception e) {
            throw failure("load", e);
        }
    }

    /**
     * A missing name.file setting raises an exception carrying the setting's key, such as
     * "ks.file" for name "ks".
     */
    private File file(String name) throws KeyManagerException {
        Object file = config.get(name + FILE);
        if (file == null)
            throw new KeyManagerException(name + FILE);
        return new File(file.toString());
    }

    /**
     * Traces to the debug facility when one was given, and returns the wrapped exception rather
     * than throwing it, so callers write throw failure(...).
     */
    private KeyManagerException failure(String method, Exception e) {
        if (debug != null)
            debug.trace(KMSDebug.KEYSTORE, CLASS_NAME, method, e);
        return new KeyManagerException(e.toString(), e);
    }
}

/*
 * Tracks which admin connections have signed in with the admin password and answers whether a
 * connection may act. forContext keeps one authorizer per running context and replaces it when the
 * context changes, so all sessions of that context share one signed-in set. authenticate digests
 * the offered password and compares its hex form with the digest stored in the configuration; on a
 * match it adds the transport to the set. permits and verify then allow the console (a null
 * transport) and any transport in that set, whatever the action.
 */
package com.ibm.keymanager.access;

import com.ibm.keymanager.KeyManagerContext;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.admin.cli.AdminCommandProcessor;
import com.ibm.keymanager.logic.Logic;
import com.ibm.keymanager.logic.ProviderCryptoHelper;
import com.ibm.keymanager.transport.Transport;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Decides what an administrator may do. The server keeps one admin
 * password, as the hex digest that the change-password command stores in
 * the configuration; a connection whose administrator signed in with it may
 * run every command, and the server's console always may.
 */
public class AdminAuthorizer {

    /**
     * Replaced when forContext sees another context, which also drops every sign-in made under the
     * old one.
     */
    private static AdminAuthorizer instance;

    private final KeyManagerContext context;
    private final String passwordKey;
    private final String digestAlgorithm;
    /**
     * Weak keys let a transport drop out once nothing else references it. The synchronized wrapper
     * lets sessions on different threads add to and test the set at the same time.
     */
    private final Set signedIn = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap()));

    /**
     * @param context the context of the running server
     * @param passwordKey the config key that holds the digest of the admin password
     * @param digestAlgorithm the digest of the admin password
     */
    AdminAuthorizer(KeyManagerContext context, String passwordKey, String digestAlgorithm) {
        this.context = context;
        this.passwordKey = passwordKey;
        this.digestAlgorithm = digestAlgorithm;
    }

    /**
     * The authorizer of a context: the same one for every session of it, so
     * that the connections that signed in are known to all of them.
     *
     * @param context the context of the running server
     */
    public static synchronized AdminAuthorizer forContext(KeyManagerContext context) {
        // Compared by identity, so a new context object starts a fresh, empty signed-in set even
        // if its settings are the same.
        if (instance == null || instance.context != context) {
            instance = new AdminAuthorizer(context, AdminCommandProcessor.ENCRYPTED_MARKER,
                    AdminCommandProcessor.getPasswordDigestAlgorithm());
        }
        return instance;
    }

    /**
     * Checks that the peer may reach the server: the console, or a
     * connection that signed in.
     *
     * @param transport the connection, or null for the console
     * @throws KeyManagerException when it may not
     */
    public void verify(Transport transport) throws KeyManagerException {
        // transport is never null here, since permits always allows the console, so the message
        // can use the peer's address.
        if (!permits(transport, null)) {
            throw new KeyManagerException(String.valueOf(transport.getInetAddress()));
        }
    }

    /**
     * Tells whether a connection may take an action. Every action asks the
     * same: the console may, and so may a connection that signed in.
     *
     * @param transport the connection, or null for the console
     * @param action the action
     */
    public boolean permits(Transport transport, String action) {
        // The action is not consulted: any signed-in connection may do anything.
        return transport == null || signedIn.contains(transport);
    }

    /**
     * Signs an administrator in: the password must have the digest that the
     * configuration holds. There is none until the password is first set.
     *
     * @param user the administrator
     * @param password the password
     * @param transport the connection to sign in, or null for the console
     * @return whether the password is the admin password
     * @throws KeyManagerException when the password cannot be digested
     */
    public boolean authenticate(String user, char[] password, Transport transport) throws KeyManagerException {
        String stored = (String) context.getConfig().get(passwordKey);
        // No stored digest means no password has been set yet, so every sign-in fails until one
        // is.
        if (stored == null || password == null) {
            return false;
        }
        // Encoded with the platform default charset, so the digest matches the stored one only
        // when it was made from the same bytes.
        byte[] binary = new String(password).getBytes();
        byte[] digest = new ProviderCryptoHelper(context).digest(digestAlgorithm, binary, 0, binary.length);
        // Both sides must be hex strings in the same letter case, because String.equals is exact.
        // A mismatch leaves any earlier sign-in of the transport in place.
        if (!stored.equals(Logic.byteArrayToHexString(digest))) {
            return false;
        }
        // The console is not recorded, since permits already admits it; the return value still
        // reports whether the password matched.
        if (transport != null) {
            signedIn.add(transport);
        }
        return true;
    }
}

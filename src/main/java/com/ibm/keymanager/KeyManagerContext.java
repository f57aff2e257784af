/*
 * Bundles the server's shared state into one context and keeps the most recently built one as the
 * process-wide instance that getInstance returns. Building a context also replaces the static key
 * type filter and key group manager, so those follow the newest context for every caller.
 * unregister drops the instance only if it is still this one. The key group admin is made lazily,
 * from the static manager, on first request.
 */
package com.ibm.keymanager;

import com.ibm.keymanager.audit.Audit;
import com.ibm.keymanager.config.Config;
import com.ibm.keymanager.drivetable.DriveTable;
import com.ibm.keymanager.keygroups.KeyGroupAdmin;
import com.ibm.keymanager.keygroups.KeyGroupManager;
import com.ibm.keymanager.logic.KeyTypeFilter;

import java.security.KeyStore;

/**
 * What the running server shares with the parts that serve drives and
 * administrators: its configuration, debug and audit, the drive table, the
 * loaded key store and its password, and the key groups.
 */
public class KeyManagerContext {

    /** The filter of the key types that drives may ask for. */
    public static KeyTypeFilter oem;

    /** The key groups of the running server. */
    public static KeyGroupManager keyGroupManager;

    /**
     * Read and written under the class lock, both by the synchronized static getter and by the
     * explicit blocks in the constructor and in unregister.
     */
    private static KeyManagerContext instance;

    private final Config config;
    private final KMSDebug debug;
    private final Audit audit;
    private final DriveTable driveTable;
    private final KeyStore keyStore;
    private final char[] password;
    private KeyGroupAdmin keyGroupAdmin;

    /**
     * Makes the context of the running server; it is the one that
     * {@link #getInstance()} gives until it is unregistered.
     */
    public KeyManagerContext(Config config, KMSDebug debug, Audit audit, DriveTable driveTable,
                             KeyStore keyStore, char[] password, KeyGroupManager groups)
            throws KeyManagerException {
        this.config = config;
        this.debug = debug;
        this.audit = audit;
        this.driveTable = driveTable;
        this.keyStore = keyStore;
        this.password = password;
        // Static fields: every new context overwrites them, even while an older context is still
        // in use.
        keyGroupManager = groups;
        // The filter is built from this context's debug setting.
        oem = KeyTypeFilter.getInstance(debug);
        synchronized (KeyManagerContext.class) {
            // Registered last, after every field is set, so getInstance hands out a context only
            // once it is fully built.
            instance = this;
        }
    }

    /**
     * The context of the running server, or null when none is registered.
     */
    public static synchronized KeyManagerContext getInstance() {
        return instance;
    }

    /**
     * Ends this context: {@link #getInstance()} no longer gives it.
     */
    public void unregister() throws KeyManagerException {
        synchronized (KeyManagerContext.class) {
            // Identity check: an older context cannot clear a newer one that has replaced it.
            if (instance == this)
                instance = null;
        }
    }

    public Config getConfig() {
        return config;
    }

    public KMSDebug getDebug() {
        return debug;
    }

    public Audit getAudit() {
        return audit;
    }

    public DriveTable getDriveTable() {
        return driveTable;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    /** The password of the key store. */
    public char[] getPassword() {
        // The array itself is returned, so a caller that clears it also clears the context's
        // password.
        return password;
    }

    public KeyGroupManager getKeyGroupManager() {
        // Reads the static manager, so it gives the groups of the latest context built, which is
        // not necessarily this one.
        return keyGroupManager;
    }

    /** Changes the key groups of the running server. */
    public synchronized KeyGroupAdmin getKeyGroupAdmin() {
        // Made once per context, under this context's lock, from whatever group manager is current
        // at the first call.
        if (keyGroupAdmin == null)
            keyGroupAdmin = new KeyGroupAdmin(keyGroupManager);
        return keyGroupAdmin;
    }
}

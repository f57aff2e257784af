/*
 * Backs the admin commands with operations on the server's parts. It starts and stops the SSL
 * listener on the shared handler pool, edits the configuration, the drive table, the key store and
 * the key groups, and reloads key stores. Each configuration change is written with sync right
 * after the add or delete. Key store and key group work goes through the registered
 * KeyManagerContext, so those calls fail until a context is registered. Entry locations are the
 * KEY_STORE and KEY_GROUPS codes, and setProtection also accepts their bitwise AND to mean both.
 */
package com.ibm.keymanager.admin;

import com.ibm.keymanager.HandlerPool;
import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerContext;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.audit.Audit;
import com.ibm.keymanager.config.Config;
import com.ibm.keymanager.datacollection.EKMSymmetricKeyManager;
import com.ibm.keymanager.drivetable.DriveTable;
import com.ibm.keymanager.keygroups.KeyGroupAdmin;
import com.ibm.keymanager.keystore.KeyStoreLoader;
import com.ibm.keymanager.transport.ssl.SslListener;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.List;
import java.util.Map;

/**
 * The administration side of the server: it serves the listener that drives
 * and administrators connect to, and carries out what the admin commands
 * ask of the drive table, the key store, the key groups and the
 * configuration.
 */
public class AdminService {

    /** Location of an entry: the key store. */
    public static final int KEY_STORE = 0x0F0F0FFD;

    /** Location of an entry: the key groups. */
    public static final int KEY_GROUPS = 0x0F0F0FFE;

    private final Config config;
    private final KMSDebug debug;
    private final Audit audit;
    private final DriveTable driveTable;
    /**
     * Set by start even when the listener failed; stopWorkers and getStatusText read it under this
     * object's lock.
     */
    private SslListener listener;

    /**
     * Makes the admin service of a server.
     *
     * @param config the server's configuration
     * @param debug the server's tracing
     * @param audit the server's audit
     * @param driveTable the server's drive table
     * @throws KeyManagerException
     */
    public AdminService(Config config, KMSDebug debug, Audit audit, DriveTable driveTable)
            throws KeyManagerException {
        this.config = config;
        this.debug = debug;
        this.audit = audit;
        this.driveTable = driveTable;
    }

    /**
     * Starts the server's listener on a thread of its own, with the shared
     * handler pool, and waits until it listens or has failed.
     *
     * @return whether the listener listens
     * @throws KeyManagerException when the listener cannot be set up
     */
    public synchronized boolean start() throws KeyManagerException {
        final SslListener sslListener = new SslListener();
        sslListener.initContext(config);
        // The service name passed to create names the handler threads only if this call makes the
        // pool. An existing pool keeps its name but takes the current context when one is
        // registered.
        HandlerPool pool = HandlerPool.create(KeyManagerContext.getInstance(), sslListener.getServiceName());
        sslListener.setPool(pool);
        Thread serving = new Thread(new Runnable() {
            public void run() {
                sslListener.serve();
            }
        });
        // serve() tells the pool's waiters when its socket is bound or has failed
        synchronized (pool) {
            // Started while holding the pool's monitor, so serve cannot notify the pool before
            // this thread is waiting; any notify has to wait until wait releases the lock.
            serving.start();
            try {
                // State 0 means the listener is still starting. The loop ends when the state turns
                // 1 or -1 or the serving thread dies, and the one-second timeout rechecks even if
                // no notification comes.
                while (sslListener.getState() == 0 && serving.isAlive()) {
                    pool.wait(1000L);
                }
            } catch (InterruptedException e) {
                // On interrupt, the half-started listener is stopped before the failure is
                // reported, and the listener field is left unset.
                sslListener.stop();
                throw new KeyManagerException(e);
            }
        }
        listener = sslListener;
        // Only state 1 counts as success; a serving thread that died without setting a state gives
        // false.
        return sslListener.getState() == 1;
    }

    /**
     * Stops the service: the listener, the connections the pool still
     * serves, and writes the audit records still queued.
     *
     * @throws KeyManagerException
     */
    public void shutdown() throws KeyManagerException {
        // The listener is stopped first, so no new connection arrives while the pool's handlers
        // and Logic threads are ended. The audit is drained last, so records made during the
        // shutdown are still written.
        stopWorkers();
        // create(null, null) fetches the existing pool without changing its context.
        HandlerPool.create(null, null).shutdown();
        audit.shutdown();
    }

    /**
     * Stops the listener: no more connections are taken.
     */
    public synchronized void stopWorkers() {
        if (listener != null) {
            listener.stop();
        }
    }

    /**
     * Removes the keys loaded from the key stores.
     *
     * @throws KeyManagerException
     */
    public void releaseKeys() throws KeyManagerException {
        KeyStoreLoader.getInstance(config, debug).removeAll();
    }

    /**
     * The state of the listener: its service name, port and state
     * (1 listening, 0 not started, -1 stopped).
     */
    public synchronized String getStatusText() {
        if (listener == null) {
            // With no listener yet, the text is just the not-started state, with no service name
            // or port.
            return String.valueOf(0);
        }
        return listener.getServiceName() + " " + listener.getPort() + " " + listener.getState();
    }

    /**
     * Reads the loaded key stores again from their files, then validates the
     * key aliases again, from a fresh list.
     *
     * @throws KeyManagerException when a key store can't be read or an alias is not usable
     */
    public void refresh() throws KeyManagerException {
        // Key stores are reloaded before validation, so the aliases are checked against the files
        // as they are now.
        KeyStoreLoader.getInstance(config, debug).reloadAll();
        String result;
        try {
            EKMSymmetricKeyManager keyManager = EKMSymmetricKeyManager.getInstance(config, debug);
            // A new, empty list is put in the static field before validation, so aliases found in
            // an earlier refresh do not carry over.
            EKMSymmetricKeyManager.refreshedvectorOfAliases = AliasVectors.create();
            result = keyManager.PrimeAndValidateDKIaliases();
        } catch (RuntimeException e) {
            // Unchecked failures from the key manager are turned into KeyManagerException, so
            // callers handle a single type.
            throw new KeyManagerException(e.getMessage(), e);
        }
        // A non-empty result is the validation's error text; null or empty means every alias
        // passed.
        if (result != null && result.length() > 0) {
            throw new KeyManagerException(result);
        }
    }

    /**
     * Sets a configuration value and writes the configuration.
     *
     * @param name the name of the value
     * @param value the value
     * @throws KeyManagerException
     */
    public void setGroupValue(String name, String value) throws KeyManagerException {
        // Added and then written at once, so the change is kept in the stored configuration.
        config.add(name, value);
        config.sync();
    }

    /**
     * Removes a configuration value and writes the configuration.
     *
     * @param name the name of the value
     * @throws KeyManagerException when there is no such value
     */
    public void removeGroupValue(String name) throws KeyManagerException {
        // A missing name throws with that name as the message, and nothing is written.
        if (config.get(name) == null) {
            throw new KeyManagerException(name);
        }
        config.delete(name);
        config.sync();
    }

    /**
     * The configuration values, by name.
     */
    public Map getSettings() {
        return config.get();
    }

    /**
     * Disables a drive: its entry in the drive table is marked deleted, so
     * the drive is served as an unknown one.
     *
     * @param alias the name of the drive
     * @throws KeyManagerException when there is no such drive
     */
    public void disable(String alias) throws KeyManagerException {
        driveTable.delete(alias);
    }

    /**
     * Sets the data type of an entry in the locations that a protection
     * names: {@link #KEY_STORE}, {@link #KEY_GROUPS}, or both
     * ({@code KEY_STORE & KEY_GROUPS}). The setting is kept in the
     * configuration, as the name of the entry, a dot and the location.
     *
     * @param name the name of the entry
     * @param protection the locations
     * @param dataType the data type
     * @throws KeyManagerException when the protection names no location
     */
    public void setProtection(String name, int protection, int dataType) throws KeyManagerException {
        // The combined code is KEY_STORE & KEY_GROUPS: 0x0F0F0FFD & 0x0F0F0FFE = 0x0F0F0FFC, which
        // differs from both. So each of the three values picks its own locations, and any other
        // value is rejected.
        boolean inKeyStore = protection == KEY_STORE || protection == (KEY_STORE & KEY_GROUPS);
        boolean inKeyGroups = protection == KEY_GROUPS || protection == (KEY_STORE & KEY_GROUPS);
        if (!inKeyStore && !inKeyGroups) {
            throw new KeyManagerException(String.valueOf(protection));
        }
        if (inKeyStore) {
            // The key is the name, a dot and the location in decimal. For name "tape1" and
            // KEY_STORE, the key is "tape1.252645373" and it holds the data type as text.
            config.add(name + '.' + KEY_STORE, String.valueOf(dataType));
        }
        if (inKeyGroups) {
            config.add(name + '.' + KEY_GROUPS, String.valueOf(dataType));
        }
        // Written once after both adds, so a call for both locations saves only one time.
        config.sync();
    }

    /**
     * Moves an entry of a location to another data type.
     *
     * @param location {@link #KEY_STORE} or {@link #KEY_GROUPS}
     * @param dataType the new data type
     * @param name the name of the entry
     * @throws KeyManagerException when the location is unknown
     */
    public void moveEntry(int location, int dataType, String name) throws KeyManagerException {
        // Only a single location is accepted here; the combined code is rejected, even though
        // setProtection takes it.
        if (location != KEY_STORE && location != KEY_GROUPS) {
            throw new KeyManagerException(String.valueOf(location));
        }
        // Adds a setting under this location only; a setting under the other location stays as it
        // was.
        setProtection(name, location, dataType);
    }

    /**
     * Deletes an entry: an alias of the key store, which is then written to
     * its file, or a key group.
     *
     * @param location {@link #KEY_STORE} or {@link #KEY_GROUPS}
     * @param name the alias or the group
     * @throws KeyManagerException when the location or the entry is unknown
     */
    public void deleteEntry(int location, String name) throws KeyManagerException {
        if (location == KEY_STORE) {
            KeyStore keyStore = keyStore();
            try {
                // The KeyManagerException thrown here passes through the catch below, which wraps
                // only KeyStoreException.
                if (!keyStore.containsAlias(name)) {
                    throw new KeyManagerException(name);
                }
                keyStore.deleteEntry(name);
            } catch (KeyStoreException e) {
                throw new KeyManagerException(e.getMessage(), e);
            }
            // The entry is removed in memory first, then the whole key store is saved; if the
            // delete fails, nothing is written.
            KeyStoreLoader.getInstance(config, debug).save(keyStore);
        } else if (location == KEY_GROUPS) {
            KeyGroupAdmin groups = context().getKeyGroupAdmin();
            // The group is removed and then the group data store is saved, so the deletion is
            // kept.
            groups.deleteGroup(name);
            groups.saveKeyGroupDataStore();
        } else {
            throw new KeyManagerException(String.valueOf(location));
        }
    }

    /**
     * Gives an alias of the key store another name, and writes the key store
     * to its file.
     *
     * @param alias the alias
     * @param newAlias its new name
     * @throws KeyManagerException when the alias is unknown or the new name is taken
     */
    public void updateAlias(String alias, String newAlias) throws KeyManagerException {
        KeyStore keyStore = keyStore();
        try {
            // An unknown alias and a taken new name both fail with the old alias as the message,
            // before anything changes.
            if (!keyStore.containsAlias(alias) || keyStore.containsAlias(newAlias)) {
                throw new KeyManagerException(alias);
            }
            // Key entries are read and written with the key store password; other entries, such as
            // certificates, take no protection.
            KeyStore.ProtectionParameter protection = keyStore.isKeyEntry(alias)
                    ? new KeyStore.PasswordProtection(context().getPassword()) : null;
            // Copied under the new name before the old name is deleted, so a failure during the
            // copy leaves the old alias untouched.
            keyStore.setEntry(newAlias, keyStore.getEntry(alias, protection), protection);
            keyStore.deleteEntry(alias);
        } catch (KeyManagerException e) {
            // Rethrown as is, so the generic catch below does not wrap it again.
            throw e;
        } catch (Exception e) {
            throw new KeyManagerException(e.getMessage(), e);
        }
        // Saved only after the rename has succeeded in memory.
        KeyStoreLoader.getInstance(config, debug).save(keyStore);
    }

    /**
     * Adds a drive to the drive table.
     *
     * @param name the name of the drive
     * @param attributes its attributes
     * @throws KeyManagerException when the name is taken
     */
    public void addEntry(String name, Map attributes) throws KeyManagerException {
        driveTable.add(name, attributes);
    }

    /**
     * Changes the attributes of a drive.
     *
     * @param name the name of the drive
     * @param attributes the attributes to set
     * @throws KeyManagerException when there is no such drive
     */
    public void updateEntry(String name, Map attributes) throws KeyManagerException {
        driveTable.update(name, attributes);
    }

    /**
     * The drives of the drive table.
     *
     * @return the entries, as DriveTableEntry
     */
    public List listDriveTable() throws KeyManagerException {
        return driveTable.list();
    }

    /**
     * The drives of a name.
     *
     * @param name the name of the drive
     * @param attributes not used: every caller passes null
     * @return the entries, as DriveTableEntry
     */
    public List listEntries(String name, Map attributes) throws KeyManagerException {
        // Looked up by name alone; the attributes do not filter the result.
        return driveTable.find(name);
    }

    private KeyManagerContext context() throws KeyManagerException {
        KeyManagerContext context = KeyManagerContext.getInstance();
        // Null before WorkerThread registers a context or after the context is unregistered; the
        // key store and key group operations then fail.
        if (context == null) {
            throw new KeyManagerException();
        }
        return context;
    }

    private KeyStore keyStore() throws KeyManagerException {
        KeyStore keyStore = context().getKeyStore();
        // A context may hold no key store, and every key store operation then fails here.
        if (keyStore == null) {
            throw new KeyManagerException();
        }
        return keyStore;
    }
}

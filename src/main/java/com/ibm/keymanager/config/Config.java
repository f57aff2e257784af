/*
 * Declares the operations on the key manager's settings: loading them, reading and changing single
 * keys, reloading, syncing and writing them to a file. It also hands out one shared instance.
 * getInstance makes a ConfigImpl on the first call, and every later call returns that same object.
 */
package com.ibm.keymanager.config;

import com.ibm.keymanager.KeyManagerException;

import java.util.Hashtable;

/**
 * The configuration of the key manager: the settings read from the
 * configuration file, which both the server and the admin client load.
 * {@link ConfigImpl} keeps them.
 */
public abstract class Config {

    private static Config instance;

    /**
     * The configuration the programs share.
     *
     * @param name name of the configuration
     */
    public static synchronized Config getInstance(String name) {
        // The name does not pick the configuration: whatever name is given, the first caller
        // creates the one instance and all callers share it. The method is synchronized so that
        // two threads can't both create one.
        if (instance == null)
            instance = new ConfigImpl();
        return instance;
    }

    public abstract void init() throws KeyManagerException;

    public abstract void init(String configFile) throws KeyManagerException;

    public abstract Object get(String key) throws KeyManagerException;

    public abstract Hashtable get();

    public abstract void add(String key, Object value) throws KeyManagerException;

    public abstract void delete(String key) throws KeyManagerException;

    public abstract void reload() throws KeyManagerException;

    public abstract void sync() throws KeyManagerException;

    public abstract void write(String configFile) throws KeyManagerException;
}

/*
 * Bundles a secret key with the alias it is stored under and a table of attributes;
 * EKMKeyStoreInfoFW.setEntry uses the alias to place the key.
 */
package com.ibm.keymanager.datacollection;

import java.security.Key;
import java.util.Hashtable;

import javax.crypto.SecretKey;

/**
 * A secret-key entry of the key store: the key, its alias and its attributes.
 */
public class EKMSecretKey {

    private final SecretKey key;
    private final String alias;
    private final Hashtable attributes;

    public EKMSecretKey(SecretKey key, String alias, Hashtable attributes) {
        this.key = key;
        this.alias = alias;
        // The attribute table is kept as given, not copied.
        this.attributes = attributes;
    }

    public Key getKey() {
        return key;
    }

    /**
     * @return the alias the key is kept under
     */
    public String getAlias() {
        return alias;
    }
}

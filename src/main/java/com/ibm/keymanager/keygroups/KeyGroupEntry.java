/*
 * Immutable pair of a found key and its active flag, produced by KeyGroupManager.getKey; isUsable
 * combines both so callers can reject an inactive or missing key in one test.
 */
package com.ibm.keymanager.keygroups;

import java.security.Key;

/**
 * A key found by its alias, in a key group or in the key store: the key
 * itself and whether it is active.
 */
public class KeyGroupEntry implements GroupKey {

    private final Key key;
    private final boolean active;

    KeyGroupEntry(Key key, boolean active) {
        this.key = key;
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public Key getKey() {
        return key;
    }

    /**
     * @return true when the key is active and was found
     */
    public boolean isUsable() {
        return active && key != null;
    }
}

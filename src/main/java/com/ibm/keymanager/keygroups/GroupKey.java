package com.ibm.keymanager.keygroups;

import java.security.Key;

/**
 * A key that a key group gives.
 */
public interface GroupKey {

    /**
     * @return true when the key may be served
     */
    boolean isActive();

    /**
     * @return the key
     */
    Key getKey();
}

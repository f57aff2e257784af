/*
 * Looks up the debug system property as a PrivilegedAction and returns its value, or null when the
 * name is unset or the property is absent.
 */
package com.ibm.keymanager;

import java.security.PrivilegedAction;

/**
 * Reads the runtime's debug setting: the system property named
 * {@link KMSDebug#DEBUG}. A blank name names no property, so the answer is null.
 */
class DebugPropertyAction implements PrivilegedAction {

    public Object run() {
        String name = KMSDebug.DEBUG;
        // System.getProperty rejects a null or empty key with an exception, so both cases are
        // answered with null first.
        if (name == null || name.length() == 0)
            return null;
        return System.getProperty(name);
    }
}

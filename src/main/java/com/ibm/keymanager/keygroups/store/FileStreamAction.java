/*
 * Wraps opening a FileInputStream in a PrivilegedAction so that it can run through
 * AccessController.doPrivileged. A file that can't be opened yields null instead of an exception;
 * an opened stream is returned for the caller to close.
 */
package com.ibm.keymanager.keygroups.store;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.PrivilegedAction;

/**
 * Opens the file of the key-group store for reading, as a privileged action.
 */
class FileStreamAction implements PrivilegedAction {

    private final KeyGroupStore store;
    private final String path;

    FileStreamAction(KeyGroupStore store, String path) {
        this.store = store;
        this.path = path;
    }

    /**
     * @return a FileInputStream of the path, or null when the file can't be opened
     */
    public Object run() {
        try {
            return new FileInputStream(path);
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}

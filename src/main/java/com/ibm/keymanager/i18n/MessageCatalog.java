/*
 * Looks up user messages in a ResourceBundle and falls back to the key itself whenever the bundle
 * or the entry is absent, so callers always get a string to show (null only for a null key). The
 * static factories pick the bundle once; getMessage and getString then read from it and never
 * fail.
 */
package com.ibm.keymanager.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A catalog of the messages shown to the user, read from the resource bundle
 * that it is named after. A catalog whose bundle can't be found, and any key
 * that its bundle lacks, answer with the key itself.
 */
public class MessageCatalog {

    /**
     * Null when no bundle was loaded; getMessage then returns every key unchanged.
     */
    private final ResourceBundle bundle;

    private MessageCatalog(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /**
     * The catalog with no bundle of its own.
     */
    public static MessageCatalog getInstance() {
        return new MessageCatalog(null);
    }

    /**
     * The catalog of the named resource bundle.
     *
     * @param name base name of the resource bundle
     */
    public static MessageCatalog getInstance(String name) {
        try {
            return new MessageCatalog(ResourceBundle.getBundle(name));
        } catch (MissingResourceException e) {
            return new MessageCatalog(null);
        } catch (NullPointerException e) {
            return new MessageCatalog(null);
        }
    }

    /**
     * The message stored under the key, or the key itself.
     */
    public String getMessage(String key) {
        if (bundle == null || key == null)
            return key;
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /**
     * The string stored under the key, or the key itself.
     */
    public String getString(String key) {
        return getMessage(key);
    }
}

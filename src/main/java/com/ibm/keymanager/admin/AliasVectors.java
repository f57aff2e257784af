/*
 * An empty Vector subclass for alias lists; create makes a fresh one, so each refresh starts from
 * an empty list.
 */
package com.ibm.keymanager.admin;

import java.util.Vector;

/**
 * A list of key aliases, such as the one that a refresh of the key store
 * fills with the aliases found usable.
 */
public class AliasVectors extends Vector {

    /**
     * Makes an empty list of aliases.
     */
    public static AliasVectors create() {
        return new AliasVectors();
    }
}

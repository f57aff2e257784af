package com.ibm.keymanager.admin;

/**
 * Defaults of the administration side.
 */
public class AdminDefaults {

    /** The list of aliases to start from. */
    public static final AliasVectors DEFAULT_VECTORS = AliasVectors.create();
}

/*
 * Stand-in for the platform provider's AES key specification (com.ibm.crypto.provider.AESKeySpec),
 * which this JDK does not have. It holds the raw key bytes of an AES key.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

public class AESKeySpec implements KeySpec {

    private final byte[] key;

    public AESKeySpec(byte[] key) throws InvalidKeyException {
        if (key == null || (key.length != 16 && key.length != 24 && key.length != 32))
            throw new InvalidKeyException(key == null ? null : String.valueOf(key.length));
        this.key = key.clone();
    }

    public byte[] getKey() {
        return key.clone();
    }
}

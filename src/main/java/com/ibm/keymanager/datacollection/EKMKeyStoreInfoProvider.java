/*
 * Holds static, process-wide state about the symmetric keys the server serves, and a helper that
 * writes a long as a big-endian byte array of a fixed length.
 */
package com.ibm.keymanager.datacollection;

import java.util.Vector;

/**
 * What the server knows of the symmetric keys it serves: the aliases of the
 * keys that were loaded and checked, and how many there are.
 */
public class EKMKeyStoreInfoProvider {

    /** The aliases of the symmetric keys loaded and checked. */
    public static Vector vectorOfAliases = new Vector();

    /** How many aliases {@link #vectorOfAliases} holds, as last counted. */
    public static int NumberofDKIaliases = 0;

    /** The symmetric-key set used when the configuration names none. */
    public static String symmetricKeySet;

    /**
     * Writes a number as a big-endian two's-complement byte array of a given
     * length: the low-order bytes of the number, with the sign extended to the
     * left when the array is longer than eight bytes.
     *
     * @param value  the number
     * @param length the number of bytes
     * @return the bytes
     */
    public static byte[] LongToByteArray(long value, int length) {
        // A length of 0 gives an empty array; a negative length throws NegativeArraySizeException.
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // Byte i from the right is the long shifted right by 8*i. Past the eighth byte, value
            // >> 63 gives 0 or -1, which is the sign. For 258 and length 2 this gives 01 02. For
            // -2 and length 10 it gives FF repeated nine times, then FE. A length under 8 keeps
            // only the low bytes.
            bytes[length - 1 - i] = (byte) (i < 8 ? value >>> (8 * i) : value >> 63);
        }
        return bytes;
    }
}

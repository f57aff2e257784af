/*
 * Checks LongToByteArray, which fills the requested length with the value's big-endian bytes.
 * Lengths over eight are sign-extended, for example -2 at length nine gives eight bytes of -1 and
 * then -2. Shorter lengths keep only the low bytes, so 0x01020304 at length two gives 3 and 4.
 */
package com.ibm.keymanager.datacollection;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class EKMKeyStoreInfoProviderTest {

    @Test
    void aNumberBecomesItsBigEndianBytesSignExtendedToTheLength() {
        assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 0, 1, 2 },
                EKMKeyStoreInfoProvider.LongToByteArray(0x0102L, 9));
        assertArrayEquals(new byte[] { -1, -1, -1, -1, -1, -1, -1, -1, -2 },
                EKMKeyStoreInfoProvider.LongToByteArray(-2L, 9));
        assertArrayEquals(new byte[] { 3, 4 }, EKMKeyStoreInfoProvider.LongToByteArray(0x01020304L, 2));
    }
}

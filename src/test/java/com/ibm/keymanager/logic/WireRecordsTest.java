package com.ibm.keymanager.logic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class WireRecordsTest {

    private static byte[] at(int offset, byte[] record) {
        byte[] buffer = new byte[offset + record.length];
        System.arraycopy(record, 0, buffer, offset, record.length);
        return buffer;
    }

    @Test
    void keyDataReadsBackWhatItWrites() throws Exception {
        byte[] named = new KeyData(new byte[] {1, 2, 3}, 2, 0, null, "alias").getEncoded();
        KeyData read = new KeyData(at(3, named), 3, named.length);
        assertArrayEquals(new byte[] {1, 2, 3}, read.getWrappedKey());
        assertEquals("alias", read.getName());
        assertNull(read.getExtraData());
        assertEquals(2, read.getKeyType());

        byte[] extra = new KeyData(new byte[] {4}, 1, 0, null, new byte[] {9, 9}).getEncoded();
        read = new KeyData(extra, 0, extra.length);
        assertNull(read.getName());
        assertArrayEquals(new byte[] {9, 9}, read.getExtraData());
    }

    @Test
    void aKeyRecordPastTheStartOfItsBufferKeepsItsKey() throws Exception {
        byte[] key = new byte[16];
        key[0] = 7;
        byte[] record = new KeyRecord2(new byte[12], key, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0).getEncoded();
        assertArrayEquals(key, new KeyRecord2(at(40, record), 40, record.length).getKey());
    }
}

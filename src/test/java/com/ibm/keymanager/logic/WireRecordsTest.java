/*
 * Round-trip checks of the logic package's wire records. Each test encodes a record with its
 * writing constructor, often moves it past the start of a larger zero-filled buffer with at, and
 * reads it back through the parsing constructor at that offset. A reader that indexes from zero
 * instead of from its offset would then read the leading zeros and fail. Multi-part messages are
 * built by hand with join.
 */
package com.ibm.keymanager.logic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class WireRecordsTest {

    /**
     * Puts the record after offset zero bytes: at(3, r) with a 5-byte r gives 8 bytes, with r at
     * indices 3 to 7.
     */
    private static byte[] at(int offset, byte[] record) {
        byte[] buffer = new byte[offset + record.length];
        System.arraycopy(record, 0, buffer, offset, record.length);
        return buffer;
    }

    @Test
    void keyDataReadsBackWhatItWrites() throws Exception {
        // A String in the last argument is read back as the name while extra data stays null; the
        // byte[] overload below fills extra data and leaves the name null.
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
        // key[0] is 7, so the key differs from the zero bytes before offset 40, which a reader
        // ignoring the offset would return.
        byte[] record = new IvKeyRecord(new byte[12], key, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0).getEncoded();
        assertArrayEquals(key, new IvKeyRecord(at(40, record), 40, record.length).getKey());
    }

    /**
     * Eight bytes, and the readers below report an encoded length of all eight.
     */
    private static final byte[] EMPTY_BUNDLE = {0x18, 0, 0, 0, 0, 0, 0, 0};

    private static byte[] join(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts)
            length += part.length;
        byte[] out = new byte[length];
        int index = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, out, index, part.length);
            index += part.length;
        }
        return out;
    }

    @Test
    void aBlockWithoutAMacFailsTheCheckWithTheDefaultKeyId() throws Exception {
        byte[] patch = {1, 2, 3, 4};
        // Built with null and zero arguments; verifyWithKey on the same bytes with a null key must
        // return false and not throw.
        KeyBlock unsigned = new KeyBlock(patch, 0, patch.length, 0, null, (byte) 0);
        assertFalse(unsigned.verifyWithKey(patch, 0, patch.length, null, (byte) 0));
    }

    @Test
    void anEnvelopeMessageReadsItsBlocksPastTheFourBytePrefix() throws Exception {
        byte[] header = new Header(new byte[] {7}, 2, 0, null, null, null).getData();
        // A four-byte prefix, the header, then two EMPTY_BUNDLE blocks; getBytes must return
        // exactly these bytes, without the two bytes before offset 2.
        byte[] message = join(new byte[] {1, 0, 0, 1}, header, EMPTY_BUNDLE, EMPTY_BUNDLE);
        EnvelopeMessage read = new EnvelopeMessage(at(2, message), 2);
        assertEquals(1, read.getVersion());
        assertArrayEquals(header, read.getKeyBlock().getData());
        assertEquals(EMPTY_BUNDLE.length, read.getFirstBlock().getEncodedLength());
        assertArrayEquals(message, read.getBytes());
    }

    @Test
    void aKeyRecordWithAHeaderReadsItsFlagsCountAndBlocksWhereTheyAreWritten() throws Exception {
        byte[] header = new Header(new byte[] {7}, 2, 0, null, null, null).getData();
        // 0xC1 is binary 11000001, so the top two bits and the lowest bit are set, matching the
        // three bit getters that expect 1.
        byte[] record = join(new byte[] {(byte) 0xC1, 0, 0, 1}, header, EMPTY_BUNDLE);
        KeyRecord4 read = new KeyRecord4(at(3, record), 3);
        assertEquals(1, read.getHighBit());
        assertEquals(1, read.getMidBit());
        assertEquals(1, read.getLowBit());
        assertEquals(1, read.getCount());
        assertArrayEquals(header, read.getHeader().getData());
        assertEquals(EMPTY_BUNDLE.length, read.getSegment().getEncodedLength());
        assertArrayEquals(record, read.getData());
    }

    @Test
    void aKeyRecordReadsBackTheFlagsItWrites() throws Exception {
        // The first four byte arguments, 1, 0, 1, 1, come back in order from the first to fourth
        // flag getters; the fifth is not checked.
        byte[] record = new IvKeyRecord(new byte[12], new byte[16], (byte) 1, (byte) 0, (byte) 1, (byte) 1, (byte) 0).getEncoded();
        IvKeyRecord read = new IvKeyRecord(record, 0, record.length);
        assertEquals(1, read.getFirstFlag());
        assertEquals(0, read.getSecondFlag());
        assertEquals(1, read.getThirdFlag());
        assertEquals(1, read.getFourthFlag());
    }
}

/*
 * Builds and parses one binary envelope: a four-byte prefix (version byte, an unused byte, then a
 * two-byte length), followed by a Header key block and two KeyBundle blocks, in that order. The
 * building constructor makes the Header and the second bundle from the first bundle's record IV,
 * then copies all three encodings into one byte array. The parsing constructor walks the same
 * layout from an offset, moving forward by each block's reported length. Either path leaves
 * totalSize equal to the length of bytes, and the getters only return fields set there.
 */
package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;

import java.math.BigInteger;

/**
 * A class to create and parse envelope messages
 * 
 */
class EnvelopeMessage {

    byte          version;

    /**
     * Length read from bytes 2 and 3 of a parsed message; it is kept apart from totalSize, which
     * is summed from the block sizes.
     */
    BigInteger    length;

    Header        keyBlock;

    KeyBundle     firstBlock;

    KeyBundle     secondBlock;

    /**
     * Sum of the four-byte prefix and the three block lengths; equal to bytes.length once a
     * constructor finishes.
     */
    BigInteger    totalSize;

    byte[]        bytes;

    private KMSDebug debug =
                          KMSDebug.getInstance();

    private static String className;

    private static String[] strings = {
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")) };

    static {
        className = xorDecode(xorChars(""));
    }

    /**
     * Constructor for a new Envelope message
     * 
     */
    EnvelopeMessage(String[] keyNames,
                           byte[][] extraData,
                           byte[][] wrappedKeys,
                           KeyBundle firstBlock,
                           byte version,
                           int keyType,
                           byte[] label,
                           byte[] parmList)
            throws KeyManagerException
    {
        this.debug.entry(strings[1], className, strings[7]);

        // Version
        this.version = version;
        // Stored before the Header and second bundle are built because both take the IV from this
        // bundle's record, so all three blocks use one IV.
        this.firstBlock = firstBlock;
        length = new BigInteger("");

        // result key block
        keyBlock =
                new Header(label, 2, 0, null, parmList, firstBlock
                        .getRecord()
                        .getIv());

        byte[] mk = keyBlock.getData();

        // second set of data
        secondBlock =
                new KeyBundle(keyNames, extraData, wrappedKeys, firstBlock
                        .getRecord()
                        .getIv(), keyType);

        // total message size
        int total =
                4
                        + mk.length
                        + secondBlock.getEncodedLength()
                        + this.firstBlock.getEncodedLength();

        // Example: a 40-byte key block, a 100-byte first bundle and a 60-byte second bundle give 4
        // + 40 + 60 + 100 = 204, so a 204-byte array.
        totalSize = new BigInteger("" + total);
        bytes = new byte[total];

        int offset = 0;

        bytes[offset] = version;
        // Byte 1 is skipped and stays zero from array creation; bytes 2 and 3 then get 0x00 and
        // 0x01.
        offset += 2;
        bytes[offset++] = (byte) 0x00;
        bytes[offset++] = (byte) 0x01;

        // result key block MK
        System.arraycopy(mk, 0, bytes, offset, mk.length);

        offset += mk.length;

        // first block
        System.arraycopy(this.firstBlock.getEncoded(), 0, bytes, offset, this.firstBlock
                .getEncodedLength());

        // Block order in the array is key block, first bundle, second bundle, which is the order
        // parse reads them back.
        offset += this.firstBlock.getEncodedLength();

        // second block
        System.arraycopy(secondBlock.getEncoded(), 0, bytes, offset, secondBlock
                .getEncodedLength());

        this.debug.exit(strings[1], className, strings[7]);
    }

    /**
     * Constructor for a parsed Envelope message
     * 
     */
    EnvelopeMessage(byte[] data, int offset)
            throws KeyManagerException
    {
        this.debug.entry(strings[1], className, strings[2]);

        parse(data, offset);

        this.debug.exit(strings[1], className, strings[2]);
    }

    /**
     * Used to parse raw data excluding the header structure
     * 
     */
    void parse(byte[] data, int offset)
            throws KeyManagerException
    {
        this.debug.entry(strings[1], className, strings[6]);

        int ptr = offset;

        // Four bytes are the minimum for the prefix; a negative offset is rejected here too,
        // before any index is read.
        if (offset < 0 || data.length - offset < 4) {
            this.debug.exit(strings[1], className, strings[6], "Invalid message length");

            throw (new KeyManagerException(2, 14, "Invalid message length"));
        }

        // version
        this.version = (byte) ((byte) (data[ptr] << 6) >> 6);
        // The version line above keeps only the low two bits of the first byte, sign-extended:
        // 0x01 gives 1, while 0x02 becomes 0x80 (byte -128) and shifts right to -2. Adding two
        // skips the second prefix byte.
        ptr += 2;

        // length of message
        byte[] lenb = new byte[2];
        lenb[0] = data[ptr++];
        lenb[1] = data[ptr++];
        // BigInteger(byte[]) reads big-endian two's complement, so 0x00 0x01 is 1 and 0xFF 0xFF is
        // -1.
        length = new BigInteger(lenb);

        keyBlock = new Header(data, ptr);
        // Each block's own length moves ptr to the next block, so a wrong length from one block
        // shifts where every later block is read.
        ptr += keyBlock.getLength();

        this.firstBlock = new KeyBundle(data, ptr);
        ptr += firstBlock.getEncodedLength();

        this.secondBlock = new KeyBundle(data, ptr);

        // total message size
        int total =
                4 + keyBlock.getLength() + secondBlock.getEncodedLength() + firstBlock.getEncodedLength();

        // Rejects a sum that overflowed int to a negative value, and a message whose blocks claim
        // more bytes than remain after offset, before the copy below reads them.
        if (total < 0 || total > data.length - offset) {
            this.debug.exit(strings[1], className, strings[6], "Invalid message length");

            throw (new KeyManagerException(2, 14, "Invalid message length"));
        }

        totalSize = new BigInteger("" + total);
        bytes = new byte[total];

        // Copies exactly this message, so bytes holds nothing that follows it in data.
        System.arraycopy(data, offset, bytes, 0, total);

        this.debug.exit(strings[1], className, strings[6]);
    }

    /**
     * Used to retrieve the total expected size of the message
     * 
     * @return
     */
    int getTotalSize() {
        this.debug.entry(strings[1], className, strings[5]);

        this.debug.exit(strings[1], className, strings[5]);

        return totalSize.intValue();
    }

    /**
     * Used to retrieve the raw data array containing the message
     * 
     * @return
     */
    byte[] getBytes() {
        this.debug.entry(strings[1], className, strings[4]);

        this.debug.exit(strings[1], className, strings[4]);

        return bytes;
    }

    /**
     * Used to retrieve the length of this message
     * 
     * @return
     */
    int getLength() {
        // For a parsed message this returns the value from prefix bytes 2 and 3, which need not
        // equal getTotalSize.
        this.debug.entry(strings[1], className, strings[9]);

        this.debug.exit(strings[1], className, strings[9]);

        return length.intValue();
    }

    /**
     * Used to retrieve the KeyBlock
     * 
     * @return KeyBlock
     */
    Header getKeyBlock() {
        this.debug.entry(strings[1], className, strings[8]);

        this.debug.exit(strings[1], className, strings[8]);

        return keyBlock;
    }

    /**
     * Used to retrieve the second block
     * 
     * @return
     */
    KeyBundle getSecondBlock() {
        this.debug.entry(strings[1], className, strings[0]);

        this.debug.exit(strings[1], className, strings[0]);

        return secondBlock;
    }

    /**
     * Used to retrieve the first block
     * 
     * @return
     */
    KeyBundle getFirstBlock() {
        this.debug.entry(strings[1], className, strings[3]);

        this.debug.exit(strings[1], className, strings[3]);

        return firstBlock;
    }

    /**
     * Used to retrieve the version of this message
     * 
     * @return
     */
    byte getVersion() {
        this.debug.entry(strings[1], className, strings[10]);

        this.debug.exit(strings[1], className, strings[10]);

        return version;
    }

    // First decoding step for the obfuscated string table: single chars get an extra XOR
    private static char[] xorChars(String input) {
        char[] cs = input.toCharArray();
        if (cs.length == 0) return cs;

        if (cs.length < 2) {
            // A one-character input is XORed with 122 here and then with 38 in xorDecode; longer
            // inputs pass through unchanged, and an empty input returns the empty array.
            cs[0] = (char) (cs[0] ^ (char) 122);
        }

        return cs;
    }

    // Second decoding step: XOR each char with a five-value repeating key
    private static String xorDecode(char[] cd) {
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < cd.length; i++) {
            int x = 122;

            // The key is chosen by position modulo 5, so positions 0 and 5 both use 38; the
            // starting value 122 is always replaced because every remainder has a case.
            switch (i % 5) {
                case 0:
                    x = 38;
                    break;
                case 1:
                    x = 79;
                    break;
                case 2:
                    x = 37;
                    break;
                case 3:
                    x = 65;
                    break;
                case 4:
                    x = 122;
                    break;
            }

            buf.append((char) (cd[i] ^ (char) x));
        }

        // intern returns the pooled instance, so equal decoded strings share one object.
        return buf.toString().intern();
    }

}

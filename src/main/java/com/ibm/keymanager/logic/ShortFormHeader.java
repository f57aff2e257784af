/*
 * Builds and parses a fixed-layout message header kept in a byte array: two leading bytes, a 0x22
 * 0x00 marker, a two-byte length, then type, version, four reserved bytes, a count, four more
 * bytes, sequence and checksum, twenty bytes in all. One constructor lays these bytes out for
 * sending. The other passes received bytes to parse, which checks the marker, length, type and
 * count before it copies the whole message. The getters return the fields that were set or parsed,
 * and every method reports its entry and exit to the debug object, using entries of the static
 * string table as labels.
 */
package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;

import java.math.BigInteger;

/**
 * A class to maintain and parse data for a message header
 * 
 */
class ShortFormHeader {

    /**
     * Kept as its own array so parse can copy the marker in and check both bytes before anything
     * else is read.
     */
    byte[]          marker = new byte[2];     // 0x2200

    /**
     * Counts the bytes after the two-byte length field, so the whole message, with its two leading
     * bytes, the marker and the length field, is length plus 6 bytes; parse reads it as a signed
     * two-byte value.
     */
    BigInteger      length;                   // 2 bytes

    byte            type;                     // 1 byte

    /**
     * Parse keeps only the low four bits, as a signed value from -8 to 7.
     */
    byte            version;                  // 4 bits
    byte[]          reserved = new byte[4];   // 4 bytes

    /**
     * Parse reads it as a signed byte and rejects anything under 10, so the values 0x80 to 0xFF
     * fail as well.
     */
    BigInteger      count;                    // 1 byte

    byte            sequence;                 // 1 byte
    byte            checksum;                 // 1 byte

    /**
     * Holds the whole message from its first byte, so index 2, not index 0, is the first marker
     * byte.
     */
    byte[]          data;                     // The message bytes
    /**
     * Always length plus 6; both constructors set it from length.
     */
    BigInteger      size;                     // Size of this message

    private KMSDebug debug =
                            KMSDebug.getInstance();

    private static String className;

    /**
     * These entries are filled once when the class loads and go to the debug calls as labels and
     * to the thrown exceptions as texts; the sending constructor also parses two of them as
     * numbers.
     */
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
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")) };

    static {
        // Runs after the table above is filled, because static initializers run in the order they
        // appear, and before any instance exists.
        className = xorDecode(xorChars(""));
    }

    /**
     * Constructor to provide message header for a new message to send
     * 
     * @param type
     * @param version
     * @param sequence
     * @param checksum
     */
    ShortFormHeader(byte type, byte version, byte sequence, byte checksum)
            throws KeyManagerException
    {
        debug.entry(strings[2], className, strings[13]);

        // Both values are parsed from table entries, so an entry that is not a decimal number
        // makes BigInteger throw NumberFormatException here.
        length = new BigInteger(strings[15]);
        count = new BigInteger(strings[14]);
        // The size is the full message length, as in parse; the writes below reach index 19, so
        // the array needs at least 20 bytes and length must be 14 or more.
        size = new BigInteger("" + (length.intValue() + 6));
        data = new byte[size.intValue()];

        marker[0] = 0x22;
        marker[1] = 0x00;

        this.type = type;
        this.sequence = sequence;
        this.checksum = checksum;
        this.version = version;

        // Bytes 0 and 1 stay zero; writing starts at the marker.
        int offset = 2;

        System.arraycopy(marker, 0, data, offset, marker.length);

        offset += marker.length;
        // The length field goes out as the fixed bytes 0x00 0x12, which parse reads as 18, the
        // smallest length it accepts.
        data[offset++] = (byte) 0x00;
        data[offset++] = (byte) 0x12;
        data[offset++] = type;

        // Byte 7 is skipped and stays zero; the whole version byte goes to index 8, and parse
        // keeps only its low four bits.
        offset += 1;
        data[offset++] = this.version;

        // Indexes 9 to 12 are the reserved bytes and stay zero; index 13 gets the count 0x0a,
        // which is 10, the least that parse accepts.
        offset += 4;
        data[offset++] = (byte) 0x0a;

        // Indexes 14 to 17 stay zero; sequence and checksum then fill 18 and 19, the last header
        // bytes.
        offset += 4;
        data[offset++] = this.sequence;
        data[offset++] = this.checksum;

        debug.exit(strings[2], className, strings[13]);
    }

    /**
     * Constructor used to receive message header from received bytes
     * 
     * @param data
     * @param offset
     */
    ShortFormHeader(byte[] data, int offset) throws KeyManagerException {
        this.debug.entry(strings[2], className, strings[16]);

        parse(data, offset);

        this.debug.exit(strings[2], className, strings[16]);
    }

    /**
     * Used to parse raw bytes and populate message header
     * 
     * @param data
     * @param offset
     */
    void parse(byte[] data, int offset) throws KeyManagerException {
        this.debug.entry(strings[2], className, strings[6]);

        int start = offset;

        // At least 20 bytes must follow start, which covers every single-byte read below up to
        // start+19; a negative start fails the same way, with error 2/14.
        if (start < 0 || data.length - start < 20) {
            this.debug.exit(strings[2], className, strings[6], strings[3]);

            throw (new KeyManagerException(2, 14, strings[3]));
        }

        // Skips the two leading bytes, which parse neither checks nor stores apart; they are still
        // copied into data at the end.
        offset += 2;

        // marker
        System.arraycopy(data, offset, marker, 0, marker.length);

        offset += marker.length;

        // Any other marker stops parsing with error 2/1 before the length is read.
        if (marker[0] != 0x22 || marker[1] != 0x00) {
            this.debug.exit(strings[2], className, strings[6], strings[4]);

            throw (new KeyManagerException(2, 1, strings[4]));
        }

        // length of message
        byte[] lent = new byte[2];

        lent[0] = data[offset++];
        lent[1] = data[offset++];

        // BigInteger reads a byte array as two's complement, so 0x00 0x12 gives 18 and 0x80 0x00
        // gives -32768, which the next check rejects.
        this.length = new BigInteger(lent);

        // The length must be at least 18, and length plus 6 bytes must fit in data from start; a
        // length of 18, for example, needs 24 bytes from start.
        if (this.length.intValue() < 18
                || this.length.intValue() + 6 > data.length - start) {
            this.debug.exit(strings[2], className, strings[6], strings[3]);

            throw (new KeyManagerException(2, 14, strings[3]));
        }

        type = data[offset++];

        // Type 0x40 is refused with error 2/21.
        if (type == 0x40) {
            this.debug.exit(strings[2], className, strings[6], strings[1]);

            throw (new KeyManagerException(2, 21, strings[0]));
        }

        offset += 1;

        // Shifting left by 4 and casting to byte drops the high nibble, and the arithmetic right
        // shift sign-extends the low nibble: 0x35 gives 5, 0x0F gives -1.
        version = (byte) ((byte) (data[offset] << 4) >> 4);
        offset += 1;

        System.arraycopy(data, offset, reserved, 0, reserved.length);

        offset += reserved.length;

        byte[] tcnt = new byte[1];

        tcnt[0] = data[offset++];
        // The one-byte array is read as signed: 0x0a gives 10, 0x80 gives -128.
        this.count = new BigInteger(tcnt);

        if (this.count.intValue() < 10) {
            this.debug.trace(strings[2], className, strings[6], strings[5]);

            throw (new KeyManagerException(2, 21, strings[5]));
        }

        // Skips start+14 to start+17, which are not stored in any field.
        offset += 4;

        sequence = data[offset++];
        checksum = data[offset++];

        size = new BigInteger("" + (length.intValue() + 6));
        this.data = new byte[size.intValue()];

        // Copies from start, not from the marker, so data holds the two leading bytes too; a
        // length of 18 copies 24 bytes.
        System.arraycopy(data, start, this.data, 0, size.intValue());

        this.debug.exit(strings[2], className, strings[6]);
    }

    /**
     * Used to retrieve the type of this message
     * 
     * @return
     */
    byte getType() {
        this.debug.entry(strings[2], className, strings[9]);

        this.debug.exit(strings[2], className, strings[9]);

        return type;
    }

    /**
     * Used to retrieve the version of this message
     * 
     * @return
     */
    byte getVersion() {
        this.debug.entry(strings[2], className, strings[12]);

        this.debug.exit(strings[2], className, strings[12]);

        return version;
    }

    /**
     * Used to retrieve the reserved bytes for this message
     * 
     * @return
     */
    byte[] getReserved() {
        this.debug.entry(strings[2], className, strings[17]);

        this.debug.exit(strings[2], className, strings[17]);

        // Returns the header's own array, so a caller that changes it changes this header.
        return reserved;
    }

    /**
     * Used to retrieve the sequence bytes for this message
     * 
     * @return
     */
    byte getSequence() {
        this.debug.entry(strings[2], className, strings[7]);

        this.debug.exit(strings[2], className, strings[7]);

        return sequence;
    }

    /**
     * Used to retrieve the checksum for this message
     * 
     * @return
     */
    byte getChecksum() {
        this.debug.entry(strings[2], className, strings[11]);

        this.debug.exit(strings[2], className, strings[11]);

        return checksum;
    }

    /**
     * Used to retrieve the expected size of this message
     * 
     * @return
     */
    int getSize() {
        this.debug.entry(strings[2], className, strings[8]);

        this.debug.exit(strings[2], className, strings[8]);

        return size.intValue();
    }

    /**
     * Used to retrieve the raw data array for this message
     * 
     * @return
     */
    byte[] getData() {
        this.debug.entry(strings[2], className, strings[10]);

        this.debug.exit(strings[2], className, strings[10]);

        // Returns the header's own array, not a copy, so changes by the caller show here.
        return data;
    }

    // First decoding step for the obfuscated string table: single chars get an extra XOR
    private static char[] xorChars(String input) {
        // Only a one-character input is changed here, XORed with 50; longer inputs are left for
        // xorDecode alone, so a single character ends up XORed with 50 and then 42.
        char[] cs = input.toCharArray();
        // Empty input comes back unchanged.
        if (cs.length == 0) return cs;

        if (cs.length < 2) {
            cs[0] = (char) (cs[0] ^ (char) 50);
        }

        return cs;
    }

    // Second decoding step: XOR each char with a five-value repeating key
    private static String xorDecode(char[] cd) {
        // Each character is XORed with a value picked by its position modulo 5: 42, 31, 27, 52,
        // 50, then 42 again.
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < cd.length; i++) {
            int x = 52;

            switch (i % 5) {
                case 0:
                    x = 42;
                    break;
                case 1:
                    x = 31;
                    break;
                case 2:
                    x = 27;
                    break;
                case 3:
                    x = 52;
                    break;
                case 4:
                    x = 50;
                    break;
            }

            buf.append((char) (cd[i] ^ (char) x));
        }

        // The result is interned, so equal decoded strings are the same String object.
        return buf.toString().intern();
    }

}

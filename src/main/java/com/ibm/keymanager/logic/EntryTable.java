package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;

import java.math.BigInteger;

/**
 * A class presenting data from an entry table structure
 * 
 */
public class EntryTable {

    byte[]          raw;

    BigInteger      count;

    DerKeyParser[]  entries;

    BigInteger      totalSize;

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
            xorDecode(xorChars("")) };

    static {
        className = xorDecode(xorChars(""));
    }

    /**
     * Constructor to generate an Entry Table object from received data bytes
     * 
     */
    EntryTable(byte[] data, int offset)
            throws KeyManagerException
    {
        debug.entry(strings[1], className, strings[0]);

        parse(data, offset);

        debug.exit(strings[1], className, strings[0]);
    }

    /**
     * Used to parse raw bytes and instantiate this object
     * 
     */
    void parse(byte[] data, int offset)
            throws KeyManagerException
    {
        debug.entry(strings[1], className, strings[4]);

        int ptr = offset;
        int total = 4;

        if (offset < 0 || data.length - offset < 4) {
            debug.exit(strings[1], className, strings[4], "Invalid entry table length");

            throw (new KeyManagerException(2, 14, "Invalid entry table length"));
        }

        // table length
        ptr += 2;

        byte[] clenb = new byte[2];
        clenb[0] = data[ptr++];
        clenb[1] = data[ptr++];
        count = new BigInteger(clenb);

        if (count.intValue() < 0) {
            debug.exit(strings[1], className, strings[4], "Invalid entry table length");

            throw (new KeyManagerException(2, 14, "Invalid entry table length"));
        }

        entries = new DerKeyParser[count.intValue()];

        // read in all of the entries
        for (int i = 0; i < count.intValue(); i++) {
            entries[i] = new DerKeyParser(data, ptr);

            ptr += entries[i].getLength();
            total += entries[i].getLength();
        }

        if (total < 0 || total > data.length - offset) {
            debug.exit(strings[1], className, strings[4], "Invalid entry table length");

            throw (new KeyManagerException(2, 14, "Invalid entry table length"));
        }

        totalSize = new BigInteger("" + total);
        raw = new byte[totalSize.intValue()];
        System.arraycopy(data, offset, raw, 0, totalSize.intValue());

        debug.exit(strings[1], className, strings[4]);
    }

    /**
     * Used to retrieve the total size of parsed entry table (including header)
     * 
     * @return
     */
    int getTotalSize() {
        debug.entry(strings[1], className, strings[3]);

        debug.exit(strings[1], className, strings[3]);

        return totalSize.intValue();
    }

    /**
     * Used to retrieve the count of entries within this entry table
     * 
     * @return
     */
    int getCount() {
        debug.entry(strings[1], className, strings[6]);

        debug.exit(strings[1], className, strings[6]);

        return count.intValue();
    }

    /**
     * Used to retrieve the collection of parsed entries
     * 
     * @return
     */
    DerKeyParser[] getEntries() {
        debug.entry(strings[1], className, strings[5]);

        debug.exit(strings[1], className, strings[5]);

        return entries;
    }

    /**
     * Used to retrieve the raw data for this Entry Table
     * 
     * @return
     */
    byte[] getRaw() {
        debug.entry(strings[1], className, strings[2]);

        debug.exit(strings[1], className, strings[2]);

        return raw;
    }

    // First decoding step for the obfuscated string table: single chars get an extra XOR
    private static char[] xorChars(String input) {
        char[] cs = input.toCharArray();
        if (cs.length == 0) return cs;

        if (cs.length < 2) {
            cs[0] = (char) (cs[0] ^ (char) 12);
        }

        return cs;
    }

    // Second decoding step: XOR each char with a five-value repeating key
    private static String xorDecode(char[] cd) {
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < cd.length; i++) {
            int x = 12;

            switch (i % 5) {
                case 0:
                    x = 73;
                    break;
                case 1:
                    x = 98;
                    break;
                case 2:
                    x = 60;
                    break;
                case 3:
                    x = 7;
                    break;
                case 4:
                    x = 12;
                    break;
            }

            buf.append((char) (cd[i] ^ (char) x));
        }

        return buf.toString().intern();
    }
}

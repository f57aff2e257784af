package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;

import java.math.BigInteger;

/**
 * A class to parse a payload section
 * 
 */

class PayloadSection {

    byte[]     flags   = new byte[2];

    byte[]     payload = null;

    BigInteger length;

    private KMSDebug debug =
                            KMSDebug.getInstance();

    private static String className;

    private static String[] strings = {
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")) };

    static {
        className = xorDecode(xorChars(""));
    }

    /**
     * Constructor to create a Payload section from received bytes
     * 
     * @param dd
     * @param offset
     */
    PayloadSection(byte[] dd, int offset)
            throws KeyManagerException
    {
        debug.entry(strings[1], className, strings[2]);

        parse(dd, offset);

        debug.exit(strings[1], className, strings[2]);
    }

    /**
     * Used to parse raw bytes into the payload section
     * 
     * @param dd
     * @param offset
     */
    void parse(byte[] dd, int offset)
            throws KeyManagerException
    {
        debug.entry(strings[1], className, strings[4]);

        if (offset < 0 || dd.length - offset < 8) {
            debug.exit(strings[1], className, strings[4], "Invalid payload length");

            throw (new KeyManagerException(2, 14, "Invalid payload length"));
        }

        int ptr = offset + 4;

        // flags
        System.arraycopy(dd, ptr, flags, 0, 2);

        ptr += flags.length;

        // length
        byte[] lbytes = new byte[2];

        lbytes[0] = dd[ptr++];
        lbytes[1] = dd[ptr++];

        length = new BigInteger(lbytes);

        // payload
        if (flags[0] != 0 && flags[1] != 0) {
            if (length.intValue() < 0 || length.intValue() > dd.length - ptr) {
                debug.exit(strings[1], className, strings[4], "Invalid payload length");

                throw (new KeyManagerException(2, 14, "Invalid payload length"));
            }

            payload = new byte[length.intValue()];
            System.arraycopy(dd, ptr, payload, 0, length.intValue());
        }

        debug.exit(strings[1], className, strings[4]);
    }

    /**
     * Used to retrieve the payload for this section
     * 
     * @return
     */
    byte[] getPayload() {
        debug.entry(strings[1], className, strings[3]);

        debug.exit(strings[1], className, strings[3]);

        return payload;
    }

    /**
     * Used to retrieve the flags for this section
     * 
     * @return
     */
    byte[] getFlags() {
        debug.entry(strings[1], className, strings[0]);

        debug.exit(strings[1], className, strings[0]);

        return flags;
    }

    // First decoding step for the obfuscated string table: single chars get an extra XOR
    private static char[] xorChars(String input) {
        char[] cs = input.toCharArray();
        if (cs.length == 0) return cs;

        if (cs.length < 2) {
            cs[0] = (char) (cs[0] ^ (char) 22);
        }

        return cs;
    }

    // Second decoding step: XOR each char with a five-value repeating key
    private static String xorDecode(char[] cd) {
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < cd.length; i++) {
            int x = 22;

            switch (i % 5) {
                case 0:
                    x = 77;
                    break;
                case 1:
                    x = 88;
                    break;
                case 2:
                    x = 64;
                    break;
                case 3:
                    x = 81;
                    break;
                case 4:
                    x = 22;
                    break;
            }

            buf.append((char) (cd[i] ^ (char) x));
        }

        return buf.toString().intern();
    }

}

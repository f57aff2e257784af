/*
 * Holds one fixed-layout binary record: a two-byte marker 0x02 0x00, a two-byte length, then an
 * 8-byte serial, a 12-byte nonce, a 4-byte checksum and single type, subtype, flags and reserved
 * bytes. One constructor parses the record out of a larger buffer at a given offset. The other
 * clones an existing record's raw bytes, optionally bumps the four bytes at offset 24, overwrites
 * byte 28 and re-parses. Both routes end in parseFields, which fills the field members from the
 * same layout, and each accessor wraps its return in matching entry and exit log calls.
 */
package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;

import java.math.BigInteger;

class KeyRecord
{
    // Define instance variables
    private KMSDebug logger = KMSDebug.getInstance();
    /**
     * These arrays are allocated once at their final sizes. parseFields copies into them in place,
     * and the getters return the arrays themselves, so a caller that writes into one changes this
     * record.
     */
    byte[] serial = new byte[ 8 ],
        nonce = new byte[ 12 ],
        checksum = new byte[ 4 ];
    byte type, subtype, flags, reserved, raw[];

    // Define static variables
    private static String tag;
    /**
     * Static initializers run in text order, so this table is filled before tag, and both are
     * ready before any constructor logs.
     */
    private static String[] strings =
    {
        decodeString( decodeChars( "" ) ),
        decodeString( decodeChars( "" ) ),
        decodeString( decodeChars( "" ) ),
        decodeString( decodeChars( "" ) ),
        decodeString( decodeChars( "" ) ),
        decodeString( decodeChars( "" ) ),
        decodeString( decodeChars( "" ) ),
        decodeString( decodeChars( "" ) ),
        decodeString( decodeChars( "" ) ),
        decodeString( decodeChars( "" ) ),
        decodeString( decodeChars( "" ) ),
        decodeString( decodeChars( "" ) ),
        decodeString( decodeChars( "" ) ),
        decodeString( decodeChars( "" ) ),
        decodeString( decodeChars( "" ) ),
        decodeString( decodeChars( "" ) ),
        decodeString( decodeChars( "" ) ),
    };

    static
    {
        tag = decodeString( decodeChars( "" ) );
    }

    KeyRecord( KeyRecord oldRec,
        byte flag,
        boolean increment )
        throws KeyManagerException
    {
        logger.entry( strings[ 1 ], tag, strings[ 11 ] );
        //copy the old record's length
        this.length = oldRec.getLengthValue();
        //copy the old record so we can replace the subfields
        raw = new byte[ oldRec.getLength() ];
        // raw is a fresh array because it is edited below, which leaves the old record's bytes
        // unchanged.
        System.arraycopy( oldRec.getRaw(), 0, raw, 0, oldRec.getLength() );

        //if required, increment the four-byte value at offset 24
        if( increment ) {
            byte[] serialRawA = new byte[ 4 ];
            // Offset 24 is where parseFields reads the checksum (4 + 8 + 12). BigInteger reads
            // these bytes as signed big-endian, so 00 00 00 FF gives 255 and 256 goes to
            // Logic.IntToByteArray, while 7F FF FF FF gives 2147483647, whose successor wraps to
            // -2147483648 through intValue.
            System.arraycopy( raw, 24, serialRawA, 0, serialRawA.length );
            BigInteger serialLargerA = new BigInteger( serialRawA );
            serialLargerA = serialLargerA.add( BigInteger.ONE );
            serialRawA = Logic.IntToByteArray( serialLargerA.intValue(), 4 );
            System.arraycopy( serialRawA, 0, raw, 24, 4 );
        }

        // Byte 28 follows the checksum and is the slot parseFields reads as type. Parsing after
        // the edits keeps the fields in step with raw.
        raw[ 28 ] = flag;
        parseFields( raw, 0 );
        logger.exit( strings[ 1 ], tag, strings[ 11 ] );
    }

    KeyRecord( byte encoded[], int offset ) throws KeyManagerException {
        logger.entry( strings[ 1 ], tag, strings[ 5 ] );
        // Any other leading pair is rejected with major code 2 and minor code 1 before a length is
        // read.
        if (encoded[offset] != (byte)0x02 ||
                encoded[offset + 1] != (byte)0x00) {
            logger.exit(strings[1], tag, strings[4], strings[3]);
            byte minor = (byte) 1;
            throw new KeyManagerException( 2, minor, strings[ 6 ] );
        }
        byte lengthVal[] = new byte[ 2 ];
        lengthVal[ 0 ] = encoded[ offset + 2 ];
        lengthVal[ 1 ] = encoded[ offset + 3 ];
        // The two length bytes are read as a signed big-endian number, so 01 2C gives 300, and a
        // first byte of 0x80 or more gives a negative value.
        length = new BigInteger( lengthVal );
        length = length.add( new BigInteger( "" ) );
        // The copy starts at the marker, so the four header bytes are part of raw, and encoded
        // must hold at least offset plus length bytes.
        raw = new byte[ length.intValue() ];
        System.arraycopy( encoded, offset, raw, 0, length.intValue() );
        // Fields are parsed from the caller's buffer rather than from raw, and at this point both
        // hold the same bytes.
        parseFields( encoded, offset );
        logger.exit( strings[ 1 ], tag, strings[ 5 ] );
    }

    /**
     * Reads the 28 bytes from offset + 4 through offset + 31, so the buffer needs at least offset
     * + 32 bytes or an index exception is thrown. With offset 0 the type byte sits at index 28.
     */
    void parseFields( byte encoded[], int offset ) {
        logger.entry( strings[ 1 ], tag, strings[ 7 ] );
        int index = 4 + offset;
        System.arraycopy( encoded, index, serial, 0, 8 );
        index += 8;
        System.arraycopy( encoded, index, nonce, 0, 12 );
        index += 12;
        System.arraycopy( encoded, index, checksum, 0, 4 );
        index += 4;
        type = encoded[ index++ ];
        subtype = encoded[ index++ ];
        flags = encoded[ index++ ];
        reserved = encoded[ index ];
        logger.exit( strings[ 1 ], tag, strings[ 7 ] );
    }

    int getLength() {
        logger.entry( strings[ 1 ], tag, strings[ 12 ] );
        logger.exit( strings[ 1 ], tag, strings[ 12 ] );
        return (length.intValue());
    }

    /**
     * Set by both constructors. getLength narrows it with intValue, while getLengthValue returns
     * the BigInteger itself, which the copy constructor shares with the new record.
     */
    BigInteger length;

    BigInteger getLengthValue() {
        logger.entry( strings[ 1 ], tag, strings[ 15 ] );
        logger.exit( strings[ 1 ], tag, strings[ 15 ] );
        return length;
    }


    byte[] getSerial() {
        logger.entry( strings[ 1 ], tag, strings[ 8 ] );
        logger.exit( strings[ 1 ], tag, strings[ 8 ] );
        return serial;
    }

    byte[] getNonce() {
        logger.entry( strings[ 1 ], tag, strings[ 13 ] );
        logger.exit( strings[ 1 ], tag, strings[ 13 ] );
        return nonce;
    }

    byte[] getChecksum() {
        logger.entry( strings[ 1 ], tag, strings[ 2 ] );
        logger.exit( strings[ 1 ], tag, strings[ 2 ] );
        return checksum;
    }

    byte getType() {
        logger.entry( strings[ 1 ], tag, strings[ 16 ] );
        logger.exit( strings[ 1 ], tag, strings[ 16 ] );
        return type;
    }

    byte getSubtype() {
        logger.entry( strings[ 1 ], tag, strings[ 10 ] );
        logger.exit( strings[ 1 ], tag, strings[ 10 ] );
        return subtype;
    }

    byte getFlags() {
        logger.entry( strings[ 1 ], tag, strings[ 0 ] );
        logger.exit( strings[ 1 ], tag, strings[ 0 ] );
        return flags;
    }

    byte getReserved() {
        logger.entry( strings[ 1 ], tag, strings[ 9 ] );
        logger.exit( strings[ 1 ], tag, strings[ 9 ] );
        return reserved;
    }

    /**
     * Returns the internal array, not a copy. The copy constructor reads from it and then makes
     * its own.
     */
    byte[] getRaw() {
        logger.entry( strings[ 1 ], tag, strings[ 14 ] );
        logger.exit( strings[ 1 ], tag, strings[ 14 ] );
        return raw;
    }

    //---------------------------------------------------------------------------------------------
    // decodeChars - takes a String and converts it into an array of chars. A single-character
    // string has that character modified by applying a bitwise XOR with the value 1.
    //---------------------------------------------------------------------------------------------
    static private char[] decodeChars( String s )
    {
        char a[] = s.toCharArray();
        if (a.length == 0) return a;
        // The loop body returns on its first pass, so inputs of two or more characters come back
        // unchanged.
        while( a.length < 2 )
        {
            if( a.length == 0 )
                continue;
            a[0] = (char)(0x1 ^ a[0]);
            return a;
        }
        return a;
    }

    //---------------------------------------------------------------------------------------------
    // decodeString - XORs each character with a repeating five-value key and returns the
    // interned result.
    //---------------------------------------------------------------------------------------------
    static private String decodeString( char[] s ) {
        // The XOR writes back into the caller's array, and new String below copies the result.
        char[] strArray = s;
        char[] strArrayFinal = strArray;
        int j = 0;

        // h is fixed at the array length and each case advances j, so every index is visited once,
        // with j % 5 choosing which of the five key values applies.
        for (int h = strArray.length; h > j; h = h) {
            switch ((j % 5)) {
                case 0:
                    strArray[j] = (char) (0x67 ^ strArray[j]);
                    j++;
                    break;
                case 1:
                    strArray[j] = (char) (0x74 ^ strArray[j]);
                    j++;
                    break;
                case 2:
                    strArray[j] = (char) (0x7a ^ strArray[j]);
                    j++;
                    break;
                case 3:
                    strArray[j] = (char) (0x24 ^ strArray[j]);
                    j++;
                    break;
                default:
                    strArray[j] = (char) (0x1 ^ strArray[j]);
                    j++;
                    break;
            }
        }

        String str = new String(strArrayFinal);
        return str.intern();
    }
}

/*
 * Parses a message-info block. The block starts with a four-byte header: the tag 13 0 and a signed
 * two-byte body length. The body is either empty or exactly 16 bytes. The constructor checks the
 * header and bounds, keeps a copy of the whole block, and calls parse only for a 16-byte body,
 * which fills major, minor, reserved, status, flags, counter and tag. With an empty body those
 * fields keep their defaults: zero bytes and zero-filled arrays. The trace texts are produced by
 * toChars and decode when the class loads.
 */
package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;

import java.math.BigInteger;

class MessageInfo
{
    private KMSDebug debug                      = KMSDebug.getInstance();
    private static String nlsLoggingClass;

    // nlsTextEN[0] is the grouping tag used for every trace call
    private static String[] nlsTextEN     = 
    {
        decode( toChars( "" ) ),
        decode( toChars( "" ) ),
        decode( toChars( "" ) ),
        decode( toChars( "" ) ),
        decode( toChars( "" ) ),
        decode( toChars( "" ) ),
        decode( toChars( "" ) ),
        decode( toChars( "" ) ),
        decode( toChars( "" ) ),
        decode( toChars( "" ) ),
        decode( toChars( "" ) ),
        decode( toChars( "" ) ),
        decode( toChars( "" ) ),
        decode( toChars( "" ) ),
        decode( toChars( "" ) ),
        decode( toChars( "" ) ),
        decode( toChars( "" ) ),
        decode( toChars( "" ) )
    };

    /**
     * Static initializers run in textual order, so nlsTextEN is already filled when this block
     * runs.
     */
    static
    {
        nlsLoggingClass = decode( toChars( "" ) );
    }

    /**
     * size is bodyLength + 4, which is the number of bytes the block takes in data. getSize
     * returns it.
     */
    BigInteger size;
    BigInteger bodyLength;
    byte major;
    byte minor;
    byte[] reserved = new byte[ 2 ];
    byte status;
    byte flags;
    byte[] counter = new byte[ 2 ];
    byte[] tag = new byte[ 6 ];
    byte[] block;
 
    MessageInfo( byte[] data, int off ) throws KeyManagerException
    {
        debug.entry( nlsTextEN[0], nlsLoggingClass, nlsTextEN[9] );
        // At least the four header bytes must remain after off; otherwise minor code 14 is thrown.
        if( data.length - off < 4 )
        {
            debug.exit( nlsTextEN[0], nlsLoggingClass, nlsTextEN[8], nlsTextEN[6] );
            throw new KeyManagerException(  2,
                                             14,
                                             nlsTextEN[10]  );
        }
        // The first two bytes must be 13 and 0; any other tag is rejected with minor code 1.
        if( ( data[ off ] != 13 ) ||
            ( data[ off + 1 ] != 0 ) )
        {
            debug.exit( nlsTextEN[0], nlsLoggingClass, nlsTextEN[7], nlsTextEN[5] );
            throw new KeyManagerException(  2,
                                             1,
                                             nlsTextEN[4]   );
        }

        byte[] bodyLengthEnc = new byte[ 2 ];
        bodyLengthEnc[ 0 ] = data[ off + 2 ];
        bodyLengthEnc[ 1 ] = data[ off + 3 ];
        // The two length bytes are read as a signed number. Example: 00 10 gives bodyLength 16 and
        // size 20.
        bodyLength = new BigInteger( bodyLengthEnc );
        size = new BigInteger( "" + ( bodyLength.intValue() + 4 ) );

        // A negative length (0x8000 or more) and a body that runs past the end of data are both
        // rejected before anything is copied.
        if( ( bodyLength.signum() < 0 ) ||
            ( size.intValue() > data.length - off ) )
        {
            debug.exit( nlsTextEN[0], nlsLoggingClass, nlsTextEN[8], nlsTextEN[6] );
            throw new KeyManagerException(  2,
                                             14,
                                             nlsTextEN[10]  );
        }

        // block keeps the header together with the body.
        block = new byte[ size.intValue() ];
        System.arraycopy(   data, off,
                            block, 0,
                            size.intValue() );

        // Only body lengths 0 and 16 are accepted. An empty body needs no parsing, and any other
        // length throws minor code 14.
        if( bodyLength.intValue() == 0 )
        {
            ;
        }
        else if( bodyLength.intValue() == 16 )
        {
            // parse reads from data, not from block. All 20 bytes are already known to fit.
            parse( data, off );
            debug.exit( nlsTextEN[0], nlsLoggingClass, nlsTextEN[9] );
        }
        else
        {
            debug.exit( nlsTextEN[0], nlsLoggingClass, nlsTextEN[8], nlsTextEN[6] );
            throw new KeyManagerException(  2,
                                             14,
                                             nlsTextEN[10]  );
        }
    }

    /**
     * Reads the 16-byte body relative to off. Major is at off+4 and minor at off+5. The reserved
     * bytes are at off+8 and off+9, status at off+10, flags at off+11, the counter at off+12 and
     * off+13, and the tag from off+14 to off+19.
     */
    void parse( byte[] data, int off ) throws KeyManagerException
    {
        debug.entry( nlsTextEN[0], nlsLoggingClass, nlsTextEN[2] );
        off += 4;
        major = data[ off++ ];
        minor = data[ off++ ];
        // two bytes are skipped before the reserved field
        off += 2;
        System.arraycopy(   data, off,
                            reserved, 0,
                            reserved.length  );
        off += reserved.length;
        status = data[ off++ ];
        flags = data[ off++ ];
        System.arraycopy(   data, off,
                            counter, 0,
                            counter.length   );
        off += counter.length;
        System.arraycopy(   data, off,
                            tag, 0,
                            tag.length     );
        debug.exit( nlsTextEN[0], nlsLoggingClass, nlsTextEN[2] );
    }

    int getSize()
    {
        debug.entry( nlsTextEN[0], nlsLoggingClass, nlsTextEN[1] );
        debug.exit( nlsTextEN[0], nlsLoggingClass, nlsTextEN[1] );
        return this.size.intValue();
    }

    byte[] getBlock()
    {
        debug.entry( nlsTextEN[0], nlsLoggingClass, nlsTextEN[3] );
        debug.exit( nlsTextEN[0], nlsLoggingClass, nlsTextEN[3] );
        return this.block;
    }

    byte getMajor()
    {
        debug.entry( nlsTextEN[0], nlsLoggingClass, nlsTextEN[12] );
        debug.exit( nlsTextEN[0], nlsLoggingClass, nlsTextEN[12] );
        return this.major;
    }

    byte getMinor()
    {
        debug.entry( nlsTextEN[0], nlsLoggingClass, nlsTextEN[17] );
        debug.exit( nlsTextEN[0], nlsLoggingClass, nlsTextEN[17] );
        return this.minor;
    }

    /**
     * The array getters return the internal arrays, not copies.
     */
    byte[] getReserved()
    {
        debug.entry( nlsTextEN[0], nlsLoggingClass, nlsTextEN[11] );
        debug.exit( nlsTextEN[0], nlsLoggingClass, nlsTextEN[11] );
        return this.reserved;
    }

    byte getStatus()
    {
        debug.entry( nlsTextEN[0], nlsLoggingClass, nlsTextEN[16] );
        debug.exit( nlsTextEN[0], nlsLoggingClass, nlsTextEN[16] );
        return this.status;
    }

    byte getFlags()
    {
        debug.entry( nlsTextEN[0], nlsLoggingClass, nlsTextEN[14] );
        debug.exit( nlsTextEN[0], nlsLoggingClass, nlsTextEN[14] );
        return this.flags;
    }

    byte[] getCounter()
    {
        debug.entry( nlsTextEN[0], nlsLoggingClass, nlsTextEN[15] );
        debug.exit( nlsTextEN[0], nlsLoggingClass, nlsTextEN[15] );
        return this.counter;
    }

    byte[] getTag()
    {
        debug.entry( nlsTextEN[0], nlsLoggingClass, nlsTextEN[13] );
        debug.exit( nlsTextEN[0], nlsLoggingClass, nlsTextEN[13] );
        return this.tag;
    }

    // Texts are stored scrambled; these two helpers restore them.
    private static char[] toChars( String text )
    {
        char[] chars = text.toCharArray();
        // An empty text returns at once, so chars[0] is never touched when it does not exist.
        if (chars.length == 0) return chars;
        if( chars.length >= 2 )
        {
            return chars;
        }
        while( chars.length == 0 )
        {
            // an empty text never gets past this point
        }
        // Only a single-character text reaches this point; its only character is XORed with 0x66
        // before decode runs.
        chars[ 0 ] ^= 0x66;
        return chars;
    }

    /**
     * XORs each character in place with a value chosen by its position modulo 5 (5, 43, 53, 114,
     * 102). The result is interned so that equal texts share one String.
     */
    private static String decode( char[] chars )
    {
        int index = 0;
        // The do-while body would index chars[0] before testing the length, so an empty array must
        // return here first.
        if (chars.length == 0) return "";
        do
        {
            int key;
            switch( index % 5 )
            {
                case 0:
                    key = 5;
                    break;
                case 1:
                    key = 43;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 102;
                    break;
            }
            chars[ index ] = (char) ( chars[ index ] ^ key );
            index++;
        }
        while( index < chars.length );
        return new String( chars ).intern();
    }
}

/*
 * Builds and parses a byte frame of two 4-byte integer fields followed by a KeyHeader's payload.
 * The int constructor encodes both values with Logic.IntToByteArray and appends the header bytes.
 * The byte-array constructor copies its input and calls parse, which reads the fields back and
 * rebuilds the KeyHeader from offset 8. getTotalSize tells a caller how many leading bytes the
 * frame occupies, so it can find what follows in a larger buffer.
 */
package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;

import java.math.BigInteger;

public class MessageEnvelope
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
        decode( toChars( "" ) )
    };

    static
    {
        nlsLoggingClass = decode( toChars( "" ) );
    }

    /**
     * parse fills these with new BigInteger over 4 bytes, which is signed big-endian: bytes 00 00
     * 01 00 give 256, while FF FF FF FE give -2.
     */
    BigInteger  first;
    BigInteger  second;

    KeyHeader   payloadBlock = null;
    byte[]      data;

    MessageEnvelope( KeyHeader body, int first, int second )
        throws KeyManagerException
    {
        debug.entry( nlsTextEN[0], nlsLoggingClass, nlsTextEN[7] );

        byte[]  first_enc      = Logic.IntToByteArray( first, 4 );
        byte[]  second_enc     = Logic.IntToByteArray( second, 4 );
        int currentOffset   = 0;


        this.payloadBlock     = body;
        this.first            = BigInteger.valueOf( first );
        this.second           = BigInteger.valueOf( second );

        // The 8 extra bytes hold the two 4-byte fields; the payload copy below takes
        // body.getLength() bytes, so getPayload() must hold at least that many or arraycopy
        // throws.
        data = new byte[ body.getLength() + 8 ];

        System.arraycopy(  first_enc,
                           0,
                           this.data,
                           currentOffset,
                           first_enc.length     );
        currentOffset += first_enc.length;

        System.arraycopy(   second_enc,
                            0,
                            this.data,
                            currentOffset,
                            second_enc.length   );
        currentOffset += second_enc.length;

        System.arraycopy(   body.getPayload(), 0,
                            this.data, currentOffset,
                            body.getLength()    );

        this.payloadBlock = body;

        debug.exit( nlsTextEN[0], nlsLoggingClass, nlsTextEN[7] );
    }

    MessageEnvelope( byte[] data ) throws KeyManagerException
    {
        debug.entry( nlsTextEN[0], nlsLoggingClass, nlsTextEN[8] );
        this.data = new byte[ data.length ];
        System.arraycopy(   data, 0,
                            this.data, 0,
                            data.length );
        parse( data );
        debug.exit( nlsTextEN[0], nlsLoggingClass, nlsTextEN[8] );
    }

    void parse( byte[] data ) throws KeyManagerException
    {
        int     off = 0;
        byte[]  array = new byte[ 4 ];

        // This check runs before the entry trace, so short input throws without an entry record;
        // exactly 8 bytes passes and hands KeyHeader offset 8 with nothing after it.
        if( data.length < 8 )
            throw new KeyManagerException( 2, 1, String.valueOf( data.length ) );
        debug.entry( nlsTextEN[0], nlsLoggingClass, nlsTextEN[3] );
        System.arraycopy( data, off, array, 0, 4 );
        this.first = new BigInteger( array );
        off += 4;
        System.arraycopy( data, off, array, 0, 4 );
        this.second = new BigInteger( array );
        off += 4;
        this.payloadBlock = new KeyHeader( data, off );
        debug.exit( nlsTextEN[0], nlsLoggingClass, nlsTextEN[3] );
    }

    /**
     * Returns the stored array itself, so writes by a caller change this envelope's bytes.
     */
    byte[] getData()
    {
        debug.entry( nlsTextEN[0], nlsLoggingClass, nlsTextEN[6] );
        debug.exit( nlsTextEN[0], nlsLoggingClass, nlsTextEN[6] );
        return this.data;
    }

    KeyHeader getPayload()
    {
        debug.entry( nlsTextEN[0], nlsLoggingClass, nlsTextEN[5] );
        debug.exit( nlsTextEN[0], nlsLoggingClass, nlsTextEN[5] );
        return this.payloadBlock;
    }

    BigInteger getFirst()
    {
        debug.entry( nlsTextEN[0], nlsLoggingClass, nlsTextEN[4] );
        debug.exit( nlsTextEN[0], nlsLoggingClass, nlsTextEN[4] );
        return this.first;
    }

    BigInteger getSecond()
    {
        debug.entry( nlsTextEN[0], nlsLoggingClass, nlsTextEN[1] );
        debug.exit( nlsTextEN[0], nlsLoggingClass, nlsTextEN[1] );
        return this.second;
    }

    /**
     * Measured from the payload, not from data.length, so for a parsed buffer it marks where the
     * frame ends even when more bytes follow; a 20-byte payload gives 28.
     */
    int getTotalSize()
    {
        debug.entry( nlsTextEN[0], nlsLoggingClass, nlsTextEN[2] );
        debug.exit( nlsTextEN[0], nlsLoggingClass, nlsTextEN[2] );
        return ( 8 + this.payloadBlock.getLength() );
    }

    // Texts are stored scrambled; these two helpers restore them.
    private static char[] toChars( String text )
    {
        char[] chars = text.toCharArray();
        // Only a one-char text is altered, by XOR with 0x66; empty and longer texts are returned
        // unchanged.
        if (chars.length == 0) return chars;
        if( chars.length >= 2 )
        {
            return chars;
        }
        while( chars.length == 0 )
        {
            // an empty text never gets past this point
        }
        chars[ 0 ] ^= 0x66;
        return chars;
    }

    /**
     * Each char is XOR-ed with a key picked by its index modulo 5, cycling 38, 49, 117, 8, 102;
     * index 7 gives 7 % 5 = 2 and key 117. The result is interned, so equal texts share one String
     * instance.
     */
    private static String decode( char[] chars )
    {
        int index = 0;
        if (chars.length == 0) return "";
        do
        {
            int key;
            switch( index % 5 )
            {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = 49;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 8;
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

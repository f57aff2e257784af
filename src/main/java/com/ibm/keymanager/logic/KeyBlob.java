package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;

import java.math.BigInteger;

class KeyBlob
{
    // Define instance variables
    BigInteger maxLength;
    BigInteger length;
    KeyHeader header = null;
    byte[] hash;
    byte[] encoded;
    private KMSDebug logger = KMSDebug.getInstance();

    // Define static variables
    private static String tag;
    private static String[] strings =
    {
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

    KeyBlob( MessageEnvelope env,
        byte keyType,
        byte holdType,
        ProviderCryptoHelper sw )
        throws KeyManagerException
    {
        logger.entry( strings[ 0 ], tag, strings[ 2 ] );
        build( env, keyType, holdType, sw );
        logger.exit( strings[ 0 ], tag, strings[ 2 ] );
    }

    /*
     * build - encode the KeyBlob into the encoded byte array
     */
    void build( MessageEnvelope env,
        byte keyType,
        byte holdType,
        ProviderCryptoHelper sw )
        throws KeyManagerException
    {
        logger.entry( strings[ 0 ], tag, strings[ 6 ] );
        int contentLength;

        // encode the hold type
        TrailerHeader holdHeader  = new TrailerHeader( holdType );
        
        // encode the key and key header
        KeyHeader keyHeader = header = new KeyHeader( env.getPayload(), keyType, true );

        // encode the allocation
        int allocLength = holdHeader.getSize() + keyHeader.getLength() + 8;

        // calculate content length
        length = new BigInteger( "" + allocLength );
        contentLength = length.intValue();

        // calculate memory needed
        int encodingLength = contentLength + 4
            + (KeyBlock.getHeaderLength( 1024 ) );

        // create the new byte array to hold it
        encoded = new byte[ encodingLength + 4 ];

        MessageEnvelope contentEnv = new MessageEnvelope( keyHeader,
            encodingLength,
            allocLength );

        // put the content into the block.
        System.arraycopy( contentEnv.getData(), 0, encoded, 0,
            contentEnv.getTotalSize() );
        int encodedIndex = contentEnv.getTotalSize();

        // write the fixed bytes that precede the hold header
        encoded[ encodedIndex++ ] = (byte) 0x20;
        encoded[ encodedIndex++ ] = (byte) 0x10;
        encoded[ encodedIndex++ ] = (byte) 0x00;
        encoded[ encodedIndex++ ] = (byte) 0x14;
        encodedIndex += 2;
        encoded[ encodedIndex++ ] = (byte) 0x00;
        encoded[ encodedIndex++ ] = (byte) 0x10;

        // copy the hold header to the byte array
        System.arraycopy( holdHeader.getBytes(), 0, encoded,
            encodedIndex, holdHeader.getSize() );
        encodedIndex += holdHeader.getSize();

        // build the key block and copy it into the blob
        KeyBlock holdBlock = new KeyBlock( encoded,
            8,
            allocLength,
            1024,
            sw );
        System.arraycopy( holdBlock.getEncoded(), 0, encoded,
            encodedIndex, holdBlock.getSize() );

        logger.exit( strings[ 0 ], tag, strings[ 6 ] );
        return;
    }

    /*
     * getMaxLength - return Blob KeyBlob maxLength
     */
    BigInteger getMaxLength()
    {
        logger.entry( strings[ 0 ], tag, strings[ 1 ] );
        logger.exit( strings[ 0 ], tag, strings[ 1 ] );
        return maxLength;
    }

    /*
     * getLength - return Blob KeyBlob length
     */
    BigInteger getLength()
    {
        logger.entry( strings[ 0 ], tag, strings[ 3 ] );
        logger.exit( strings[ 0 ], tag, strings[ 3 ] );
        return length;
    }

    /*
     * getHeaderLength - return Blob KeyBlob header length
     */
    int getHeaderLength() {
        logger.entry( strings[ 0 ], tag, strings[ 5 ] );
        logger.exit( strings[ 0 ], tag, strings[ 5 ] );
        return (header.getLength() + 8);
    }

    /*
     * getEncoded - return the Blob KeyBlob as a byte array
     */
    byte[] getEncoded()
    {
        logger.entry( strings[ 0 ], tag, strings[ 4 ] );
        logger.exit( strings[ 0 ], tag, strings[ 4 ] );
        return encoded;
    }

    //---------------------------------------------------------------------------------------------
    // decodeChars - takes a String and converts it into an array of chars. A single-character
    // string has that character modified by applying a bitwise XOR with the value 56.
    //---------------------------------------------------------------------------------------------
    static private char[] decodeChars( String s )
    {
        char a[] = s.toCharArray();
        if (a.length == 0) return a;
        while( a.length < 2 )
        {
            if( a.length == 0 )
                continue;
            a[0] = (char)(0x38 ^ a[0]);
            return a;
        }
        return a;
    }

    //---------------------------------------------------------------------------------------------
    // decodeString - XORs each character with a repeating five-value key and returns the
    // interned result.
    //---------------------------------------------------------------------------------------------
    static private String decodeString( char[] s ) {
        char[] strArray = s;
        char[] strArrayFinal = strArray;
        int j = 0;

        for (int h = strArray.length; h > j; h = h) {
            switch ((j % 5)) {
                case 0:
                    strArray[j] = (char) (0x2 ^ strArray[j]);
                    j++;
                    break;
                case 1:
                    strArray[j] = (char) (0xc ^ strArray[j]);
                    j++;
                    break;
                case 2:
                    strArray[j] = (char) (0x75 ^ strArray[j]);
                    j++;
                    break;
                case 3:
                    strArray[j] = (char) (0x47 ^ strArray[j]);
                    j++;
                    break;
                default:
                    strArray[j] = (char) (0x38 ^ strArray[j]);
                    j++;
                    break;
            }
        }

        String str = new String(strArrayFinal);
        return str.intern();
    }
}

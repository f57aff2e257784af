/*
 * Assembles and checks a message laid out as a MessageEnvelope, then a control block made of the
 * tag bytes 0x21 0xFE, a 2-byte length and the encoded KeyMessage, then a KeyBlock. The building
 * constructor sizes the buffer up front, copies in the envelope and control bytes, and only then
 * builds the KeyBlock over the range from offset 8 of length bodyLength. The parsing constructor
 * copies its input and calls parse, which walks the same layout in the same order and calls
 * KeyBlock.verify over that same range. getHeaderLength and KeyBlock get 1024 when a
 * ProviderCryptoHelper is supplied and 0 when it is null.
 */
package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;

import java.math.BigInteger;

public class SecureMessage
{
    private KMSDebug debug                          = KMSDebug.getInstance();

    private static String nlsLoggingClass;

    // nlsTextEN[1] is the grouping tag used for every trace call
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
        decode( toChars( "" ) )
    };

    static
    {
        nlsLoggingClass = decode( toChars( "" ) );
    }

    BigInteger      keyLength;
    BigInteger      keyCount;
    MessageEnvelope envelope;
    KeyHeader       payload = null;
    /**
     * Both constructors set record, envelope and payload; only the building one sets totalLength.
     */
    KeyMessage      record;
    BigInteger      totalLength;
    byte[]          bytes;

    SecureMessage(  KeyHeader    existing,
                    KeyRecord    body,
                    MessageInfo    replyHeader,
                    byte    objectType,
                    byte    sysopOp,
                    byte    sysopStatus,
                    byte    reqSubCode,
                    byte    responseter,
                    ProviderCryptoHelper cryptoHelper)
        throws KeyManagerException
    {
        // After the entry trace, the KeyMessage is built first because its encoded length drives
        // every size below; only body, replyHeader, objectType, the four request bytes and
        // cryptoHelper come from the arguments, and the other arguments are fixed nulls and zeros.
        debug.entry( nlsTextEN[1], nlsLoggingClass, nlsTextEN[8] );

        ///////////////////////////////////////////////////////////////////////
        //
        // process the input to create the control header...
        //
        ///////////////////////////////////////////////////////////////////////

        record = new KeyMessage(    body,
                                    replyHeader,
                                    objectType,
                                    null,
                                    null,
                                    null,
                                    null,
                                    (byte) 0,
                                    null,
                                    0,
                                    null,
                                    null,
                                    (byte) 0x00,
                                    sysopOp,
                                    sysopStatus,
                                    reqSubCode,
                                    responseter,
                                    cryptoHelper   );

        int totalSize;
        // The total is the record, plus 8 envelope field bytes, plus 4 bytes for the tag and
        // length, plus the payload, plus the KeyBlock header. For a 40-byte record, a 20-byte
        // payload and a null helper it is 72 + getHeaderLength(0); the two branches differ only in
        // the 1024.
        if( cryptoHelper == null )
        {
            totalSize = record.getTotalLength()
                      + 8
                      + 4
                      + existing.getLength()
                      + KeyBlock.getHeaderLength( 0 );
        }
        else
        {
            totalSize = record.getTotalLength()
                      + 8
                      + 4
                      + existing.getLength()
                      + KeyBlock.getHeaderLength( 1024 );
        }

        // This is the span after the envelope's 8 field bytes up to the KeyBlock: with the numbers
        // above, 40 + 20 + 4 = 64. It becomes the envelope's second field and the length the
        // KeyBlock covers.
        int bodyLength      = record.getTotalLength()
                            + existing.getLength()
                            + 4;

        totalLength = new BigInteger( "" + totalSize );

        bytes = new byte[ totalSize ];

        // The envelope is built around this header: its first field is totalSize - 4, which is 68
        // + getHeaderLength(0) in the example, and its second field is bodyLength, the count parse
        // later passes to verify.
        this.payload = new KeyHeader( existing, (byte) 0x00, false );

        ////////////////////////////////////////////////////////////////////////
        //
        // Wrap the payload header in the envelope...
        //
        ////////////////////////////////////////////////////////////////////////

        envelope
            = new MessageEnvelope( this.payload,
                                   totalSize - 4,
                                   bodyLength  );

          int currentOffset = 0;
          // Copies getTotalSize() bytes, which is 8 plus this header's length; arraycopy throws if
          // that does not fit in totalSize.
          System.arraycopy(   envelope.getData(), 0,
                              bytes, currentOffset,
                              envelope.getTotalSize() );
          currentOffset += envelope.getTotalSize();

        ////////////////////////////////////////////////////////////////////////
        //
        // then stuff in the control... this is the 21 FE <len> blob...
        //
        ////////////////////////////////////////////////////////////////////////

          bytes[ currentOffset++ ] = 0x21;
          bytes[ currentOffset++ ] = (byte) 0xFE;
          // The two length bytes carry record.getTotalLength(), and the encoded record follows
          // them. parse rejects the message unless the two tag bytes sit right after the envelope.
          System.arraycopy(   Logic.IntToByteArray( record.getTotalLength(), 2 ), 0,
                              bytes, currentOffset,
                              2   );
          currentOffset += 2;
          System.arraycopy(   record.getEncoded(), 0,
                              bytes, currentOffset,
                              record.getTotalLength()    );
          currentOffset += record.getTotalLength();

    ////////////////////////////////////////////////////////////////////////
    //
    // Finally, contribute the keyBlock element
    //
    ////////////////////////////////////////////////////////////////////////

        KeyBlock keyBlock = null;
        // KeyBlock is given the buffer with offset 8 and length bodyLength, the range verify later
        // checks, so it is built only after the envelope, tag and record bytes are in place.
        if( cryptoHelper == null )
            keyBlock = new KeyBlock( bytes, 8, bodyLength,
                                     0, cryptoHelper );
        else
            keyBlock = new KeyBlock( bytes, 8, bodyLength,
                                     1024, cryptoHelper );

          // Placed right after the record in the space reserved by getHeaderLength; arraycopy
          // throws if getSize() is larger than the bytes left in the buffer.
          System.arraycopy(   keyBlock.getEncoded(), 0,
                              bytes, currentOffset,
                              keyBlock.getSize() );

        debug.exit( nlsTextEN[1], nlsLoggingClass, nlsTextEN[8] );
    }

    SecureMessage(  byte[] data,
                    ProviderCryptoHelper cryptoHelper   )
        throws KeyManagerException
    {
        debug.entry( nlsTextEN[1], nlsLoggingClass, nlsTextEN[0] );
        // This copy backs getBytes(), while parse reads the caller's array.
        bytes = new byte[ data.length ];
        System.arraycopy(   data, 0,
                            bytes, 0,
                            data.length  );
        parse( data, cryptoHelper );
        debug.exit( nlsTextEN[1], nlsLoggingClass, nlsTextEN[0] );
    }

    void parse( byte[] data, ProviderCryptoHelper cryptoHelper ) throws KeyManagerException
    {
        debug.entry( nlsTextEN[1], nlsLoggingClass, nlsTextEN[13] );

        int     off                 = 0;
        byte[]  controlLength       = new byte[ 2 ];

        // The envelope consumes its 8 field bytes and the payload header, and getTotalSize() gives
        // the offset where the control tag must start.
        this.envelope   = new MessageEnvelope( data );
        this.payload    = this.envelope.getPayload();
        off += this.envelope.getTotalSize();

        // If fewer than two bytes follow the envelope, this indexing throws
        // ArrayIndexOutOfBoundsException; a wrong tag closes the trace with an extra detail text
        // and throws KeyManagerException(2, 1, ...).
        if( ( data[ off ] != 0x21 ) ||
            ( data[ off + 1 ] != (byte) 0xFE )   )
        {
            debug.exit( nlsTextEN[1], nlsLoggingClass, nlsTextEN[13], nlsTextEN[10] );
            throw new KeyManagerException(  2,
                                            1,
                                            nlsTextEN[9]    );
        }
        off += 2;

        System.arraycopy(   data, off,
                            controlLength, 0,
                            2  );
        BigInteger controlBlobSize = new BigInteger( controlLength );
        off += 2;

        // KeyMessage decodes itself starting at off, and its getTotalLength() moves the offset
        // past the record to where the KeyBlock starts.
        this.record = new KeyMessage(   data, off,
                                        false,
                                        cryptoHelper    );
        off += record.getTotalLength();

        KeyBlock keyBlock = new KeyBlock( data, off );

        // Checks the range from offset 8 for a length equal to the envelope's second field, the
        // same range the building constructor gave KeyBlock. If verify returns false, the trace is
        // closed and KeyManagerException(2, 2, ...) is thrown.
        if ( ! keyBlock.verify( data,
                               8,
                               this.envelope.getSecond().intValue(),
                               cryptoHelper )   )
        {
            debug.exit( nlsTextEN[1], nlsLoggingClass, nlsTextEN[13], nlsTextEN[12] );
            throw new KeyManagerException(  2,
                                            2,
                                            nlsTextEN[11]   );
        }
        debug.exit( nlsTextEN[1], nlsLoggingClass, nlsTextEN[13] );
    }

    KeyMessage getRecord()
    {
        debug.entry( nlsTextEN[1], nlsLoggingClass, nlsTextEN[6] );
        debug.exit( nlsTextEN[1], nlsLoggingClass, nlsTextEN[6] );
        return this.record;
    }

    MessageEnvelope getEnvelope()
    {
        debug.entry( nlsTextEN[1], nlsLoggingClass, nlsTextEN[7] );
        debug.exit( nlsTextEN[1], nlsLoggingClass, nlsTextEN[7] );
        return this.envelope;
    }

    BigInteger getKeyLength()
    {
        debug.entry( nlsTextEN[1], nlsLoggingClass, nlsTextEN[5] );
        debug.exit( nlsTextEN[1], nlsLoggingClass, nlsTextEN[5] );
        return this.keyLength;
    }

    BigInteger getKeyCount()
    {
        debug.entry( nlsTextEN[1], nlsLoggingClass, nlsTextEN[3] );
        debug.exit( nlsTextEN[1], nlsLoggingClass, nlsTextEN[3] );
        return this.keyCount;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    byte[] getBytes()
    {
        debug.entry( nlsTextEN[1], nlsLoggingClass, nlsTextEN[2] );
        debug.exit( nlsTextEN[1], nlsLoggingClass, nlsTextEN[2] );
        return this.bytes;
    }

    /**
     * Equals the envelope's getTotalSize(), 8 field bytes plus the payload header, since both
     * constructors take payload from that envelope; it is the offset of the 0x21 0xFE tag.
     */
    int getHeaderSize()
    {
        debug.entry( nlsTextEN[1], nlsLoggingClass, nlsTextEN[4] );
        debug.exit( nlsTextEN[1], nlsLoggingClass, nlsTextEN[4] );
        return this.payload.getLength() + 8;
    }

    // Texts are stored scrambled; these two helpers restore them.
    private static char[] toChars( String text )
    {
        char[] chars = text.toCharArray();
        // Only a one-char text changes, by XOR with 0x56; empty and longer texts are returned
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
        chars[ 0 ] ^= 0x56;
        return chars;
    }

    /**
     * The XOR key is chosen by index % 5 from 114, 46, 69, 4, 86; index 6 gives 6 % 5 = 1 and key
     * 46. The result is interned.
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
                    key = 114;
                    break;
                case 1:
                    key = 46;
                    break;
                case 2:
                    key = 69;
                    break;
                case 3:
                    key = 4;
                    break;
                default:
                    key = 86;
                    break;
            }
            chars[ index ] = (char) ( chars[ index ] ^ key );
            index++;
        }
        while( index < chars.length );
        return new String( chars ).intern();
    }
}

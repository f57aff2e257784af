/*
 * Builds and parses a length-prefixed key packet that ends in a signature block. build lays out an
 * outer and an inner 4-byte length, a key header, a 0x2020 message section holding record data,
 * key bytes and a KeyMessage, then appends a 0x0400 digest KeyBlock computed over everything after
 * the two lengths. parse starts reading where its MessageEnvelope ends and rebuilds the record,
 * key bytes and KeyMessage. It then checks either a 0x3010-marked MAC block or a plain digest
 * block, and throws KeyManagerException on a bad marker or a failed check. Most getters simply
 * return the fields these two methods fill.
 */
package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;

import java.math.BigInteger;

public class KeyPacket
{
	// KeyPacket  (KeyMessageHeader)  (KeyMessage)  (Signature)
	
	// CLASS VARIABLES
	private KMSDebug debugger = KMSDebug.getInstance();

	/**
	 * Holds debug labels and exception messages; each slot is set once by the static block and
	 * then picked by index at every debugger and exception call.
	 */
	private static String[] strings = new String[ 12 ];

		static
		{
			strings[ 0 ]		= xorString( xorChars( new String( "" ) ) );
			strings[ 1 ]		= xorString( xorChars( new String( "" ) ) );
			strings[ 2 ]		= xorString( xorChars( new String( "" ) ) );
			strings[ 3 ]		= xorString( xorChars( new String( "" ) ) );
			strings[ 4 ]		= xorString( xorChars( new String( "" ) ) );
			strings[ 5 ]		= xorString( xorChars( new String( "" ) ) );
			strings[ 6 ]		= xorString( xorChars( new String( "" ) ) );
			strings[ 7 ]		= xorString( xorChars( new String( "" ) ) );
			strings[ 8 ]		= xorString( xorChars( new String( "" ) ) );
			strings[ 9 ]		= xorString( xorChars( new String( "" ) ) );
			strings[ 10 ]		= xorString( xorChars( new String( "" ) ) );
			strings[ 11 ]		= xorString( xorChars( new String( "" ) ) );
			
			// SET CLASS NAME
			className = xorString( xorChars( new String( "" ) ) );
		}


		// DATA
		MessageEnvelope envelope;
		BigInteger length;
		BigInteger innerLength;
		KeyHeader prefix = null;
		RecordHeader keyData;
		KeyMessage params;
		byte[] keyBytes;
		byte[] encoded;
	
	
  /**
   * Assigned by the static block above; because it has no initializer, nothing resets it after
   * that block runs.
   */
  private static String className;

/**
 * Build a KeyPacket using a key record and dek.
 * @throws KeyManagerException
 */
KeyPacket( 
		KeyHeader credentialID,
		KeyRecord keyData,
		MessageInfo credentialHeader,
		byte requestType,
		String[] keyNames,
		byte[][] extraData,
		byte[][] wrappedKeys,
		KeyBundle bundle,
		byte version, 
		byte[] initData, 
		int keyType, 
		byte[] label, 
		byte[] parmList, 
		byte[] dek, 
		ProviderCryptoHelper adapter 
	)throws KeyManagerException
	{
		debugger.entry( strings[ 2 ] , className, strings[ 1 ]  );
		
		// All layout and signing work happens in build; this constructor only wraps it in debug
		// entry and exit calls.
		build( credentialID, keyData, credentialHeader, requestType, keyNames, extraData, wrappedKeys, bundle, version, initData, keyType, label, parmList, dek, adapter );

		debugger.exit( strings[ 2 ] , className, strings[ 0 ]  );
	}

/**
 * Build a KeyPacket using a patch.
 * @throws KeyManagerException
 */
KeyPacket( byte[] patch, ProviderCryptoHelper adapter )throws KeyManagerException
	{
		debugger.entry( strings[ 4 ] , className, strings[ 5 ]  );
		
		// Copying first keeps encoded separate from the caller's array, while parse reads the
		// caller's patch directly.
		encoded = new byte[patch.length];
		System.arraycopy( patch, 0, encoded, 0, patch.length );
		
		parse( patch, adapter );

		debugger.exit( strings[ 4 ] , className, strings[ 5 ]  );
	}

void build( 
		KeyHeader credentialID,
		KeyRecord keyData,
		MessageInfo credentialHeader,
		byte requestType,
		String[] keyNames,
		byte[][] extraData,
		byte[][] wrappedKeys,
		KeyBundle bundle,
		byte version, 
		byte[] initData, 
		int keyType, 
		byte[] label, 
		byte[] parmList, 
		byte[] dek, 
		ProviderCryptoHelper adapter 
	)throws KeyManagerException
	{
		debugger.entry( strings[ 4 ] , className, strings[ 3 ]  );
		
		// Starts past the outer length field.
		int position = 4;
		
		// The dek array itself is kept rather than copied, and its length sizes the key section
		// below.
		keyBytes = dek;
		
		// Build Key ID.
		KeyHeader header = prefix = new KeyHeader( credentialID, (byte)0x80, true );
		position += header.getLength();
		
		// Build KeyMessage.
		params = new KeyMessage( keyData, credentialHeader, requestType, keyNames, extraData, wrappedKeys, bundle, version, initData, keyType, label, parmList, ( byte )0x80, ( byte )0x00, ( byte )0x00, ( byte )0x00, ( byte )0x00, adapter );
		position += params.getTotalLength();
		
		// Build record header.
		RecordHeader recordHeader = new RecordHeader( params.getTotalLength() + keyBytes.length );
		this.keyData = recordHeader;

		// Type 0x0400 gives 4 header bytes plus a 32-byte digest, so 36 bytes are reserved for the
		// signature; 0x0400 is 1024, the type the KeyBlock constructor matches.
		int headerSize = KeyBlock.getHeaderLength( 0x0400 );

		// Covers the 0x2020 marker and its 2-byte message length.
		position += 2 + 2;
		// Covers a 2-byte field left as zero and the 2-byte record size.
		position += 2 + 2;
		
		// Example: a key header of 10, params of 50, a record of 6 and a key of 8 bytes give
		// position 86, an inner size of 82, an outer size of 122 and an encoded array of 126
		// bytes.
		position += recordHeader.getSize() + keyBytes.length;		
		
		// Inner packet size: bytes after the two length fields, up to the signature.
		int innerPacketSize = position - 4;
		// Outer packet size: everything after the outer length field, signature included.
		int finalPacketSize = position + headerSize;

		// Set full length value.
		length = new BigInteger( "" + finalPacketSize );
		
		// Inner length value.
		innerLength = new BigInteger( "" + innerPacketSize );
		
		// ===== Add data to the new message ===========================================================================

		encoded = new byte[finalPacketSize + 4];
		
		// Set outer length.
		position = 0;
		// Both lengths are written at width 4. The inner one counts from offset 8, which is where
		// the signature's digest starts.
		System.arraycopy( Logic.IntToByteArray( finalPacketSize, 4 ), 0, encoded, position, 4 );
		position += 4;
		
		// Set inner length.
		System.arraycopy( Logic.IntToByteArray( innerPacketSize, 4 ), 0, encoded, position, 4 );
		position += 4;
		
		System.arraycopy( header.getPayload(), 0, encoded, position, header.getLength() );
		position += header.getLength();
		
		// This is the marker that parse checks before it reads the message section.
		encoded[position++] = 0x20;
		encoded[position++] = 0x20;

		// Counts the zero field and record size, the record data, the key bytes and the
		// KeyMessage; for the example above that is 4 + 6 + 8 + 50 = 68.
		System.arraycopy( Logic.IntToByteArray( 4 + recordHeader.getSize() + keyBytes.length + params.getTotalLength(), 2 ), 0, encoded, position, 2 );
		// Skips two bytes that stay zero, matching the two bytes parse steps over before the
		// record length.
		position += 2 + 2;

		System.arraycopy( Logic.IntToByteArray( recordHeader.getSize(), 2 ), 0, encoded, position, 2 );
		position += 2;
		
		System.arraycopy( recordHeader.getData(), 0, this.encoded, position, recordHeader.getSize() );
		position += recordHeader.getSize();
		
		System.arraycopy( keyBytes, 0, this.encoded, position, keyBytes.length );
		position += keyBytes.length;
		
		System.arraycopy( params.getEncoded(), 0, this.encoded, position, params.getTotalLength() );
		position += params.getTotalLength();
		
		// Build signature. Add to patch.
		KeyBlock signature;
		// Digests innerPacketSize bytes from offset 8, so the length fields and the signature slot
		// are left out; it must run after every other section is written.
		signature = new KeyBlock( encoded, 8, innerPacketSize, 0x0400, adapter ); 
		
		// The signature fills the bytes reserved by headerSize at the end of encoded.
		System.arraycopy( signature.getEncoded(), 0, this.encoded, position, signature.getSize() );
		
		// The envelope is built from the finished array, so it sees the signature as well.
		envelope = new MessageEnvelope( encoded );

		debugger.exit( strings[ 4 ] , className, strings[ 3 ]  );

	}

void parse( byte[] patch, ProviderCryptoHelper adapter )throws KeyManagerException
	{
		debugger.entry( strings[ 4 ] , className, strings[ 7 ]  );
		
		int position = 0;

		// =============== Envelope Length ===================================================
		envelope = new MessageEnvelope( patch );
		// In parse the key header comes from the envelope, and reading resumes right after the
		// envelope's bytes.
		prefix = envelope.getPayload();
		position = envelope.getTotalSize();
		
		// =============== KeyMessge Length ===================================================
		if( patch[position] == ( byte )0x20 && patch[position + 0x01] == ( byte )0x20 )	// KeyMessage
		{
			// Get message length.
			byte[] bytes = new byte[2];
			
			position += 2;
			System.arraycopy( patch, position, bytes, 0, 2 );
			new BigInteger( bytes );	// Total message length, not used
		
			position += 2;
			
		}
		else
		{
			debugger.trace( strings[ 4 ] , className, strings[ 7 ] , strings[ 10 ] );
			
			debugger.exit( strings[ 4 ] , className, strings[ 7 ]  );
			
			// A missing 0x2020 marker ends parsing with error codes 2 and 1.
			throw new KeyManagerException( 2, 1, strings[ 10 ] );
		}
		
		// ------------- Record Data Length.
		// Skip two bytes before the record length.
		position += 2;

		byte[] bytes = new byte[2];
		BigInteger bi;
		System.arraycopy( patch, position, bytes, 0, 2 );	// Record length
		// BigInteger(byte[]) reads the two bytes as a signed big-endian value, so 0x00 0x06 gives
		// 6.
		bi = new BigInteger( bytes );
		position += 2;
		
		BigInteger recordSize = bi;

		// ------------- Key Data.
		
		keyData = new RecordHeader( patch, position, recordSize.intValue() );
		position += recordSize.intValue();

		// The key bytes are read as a fixed 8-byte field.
		keyBytes = new byte[8];
		System.arraycopy( patch, position, keyBytes, 0, 8 );
		position += 8;
		
		// Get message block.
		params = new KeyMessage( patch, position, adapter );
		position += params.getTotalLength();
		
		// A 0x3010 marker selects MAC checking; any other bytes are read as the start of a digest
		// KeyBlock.
		if( patch[position] == ( byte )0x30 && patch[position + 0x01] == ( byte )0x10 )	// Signature
		{
			// Get signature length.
			byte[] signatureLengthBytes = new byte[2];
			// The key id sits 19 bytes past the marker and is read before position moves;
			// verifyWithKey uses it to pick the MAC key.
			byte keyIDByte = patch[position + 19];
			BigInteger signatureLength;
			position += 2;
			System.arraycopy( patch, position, signatureLengthBytes, 0, 2 );
			signatureLength = new BigInteger( signatureLengthBytes );
			position += 2;
		
			// Process 0x0431 KeyBlock computing a mac
			KeyBlock signatureKeyBlock = new KeyBlock( patch, position + signatureLength.intValue() );
			
			// The block starts after the 4 marker and length bytes plus signatureLength bytes.
			// Both checks cover envelope.getSecond() bytes from offset 8, the same start that
			// build signs from.
			boolean valid = signatureKeyBlock.verifyWithKey( patch, 8, envelope.getSecond().intValue(), adapter, keyIDByte );
			
			if( !valid )
			{
				debugger.trace( strings[ 4 ] , className, strings[ 7 ] , strings[ 9 ] + envelope.payloadBlock.getFlagByte2() );
				
				debugger.trace( strings[ 4 ] , className, strings[ 7 ] , strings[ 8 ] );
				
				debugger.exit( strings[ 4 ] , className, strings[ 7 ]  );
				
				// A failed MAC check throws with codes 2 and 2, after tracing the payload block's
				// second flag byte.
				throw new KeyManagerException( 2, 2, strings[ 6 ] );
			}
			
		}
		else
		{
			// Without the marker, the KeyBlock is read right at position, and verify compares its
			// payload with a fresh digest.
			KeyBlock signatureKeyBlock = new KeyBlock( patch, position );
			boolean valid = signatureKeyBlock.verify( patch, 8, envelope.getSecond().intValue(), adapter );
			
			if( !valid )
			{
				debugger.trace( strings[ 4 ] , className, strings[ 7 ] , strings[ 11 ] );
				
				debugger.exit( strings[ 4 ] , className, strings[ 7 ]  );
				
				throw new KeyManagerException( 2, 2, strings[ 11 ] );
			}
		}
		
		debugger.exit( strings[ 4 ] , className, strings[ 7 ]  );
		
	}		

	
	/**
	 * Gets the envelope of a key packet.
	 */
	MessageEnvelope getEnvelope()
	{
		return envelope;
	}
	
	BigInteger getLength()
	{
		return length;
	}
	
	BigInteger getInnerLength()
	{	
		return innerLength;
	}
	
	RecordHeader getKeyData()
	{
		return keyData;
	}
	
	KeyMessage getParams()
	{
		return params;
	}
	
	byte[] getKeyBytes()
	{
		return keyBytes;
	}
	
	byte[] getEncoded()
	{
		return encoded;
	}

	int getHeaderSize()
	{
		// Adds the two 4-byte length fields to the key header's length.
		return( prefix.getLength() + 8 );
	}

	 
	/////////////////////////////////////////////////////////////////////////////////
	// OBFUSCATION
	/////////////////////////////////////////////////////////////////////////////////
		private static char[] xorChars( String chars )
		{
			char [] c = chars.toCharArray();
			if (c.length == 0) return c;
	
			// Strings shorter than two characters get an extra mask on the first one.
			if( c.length < 2 )
			{
				// Only one-character input gets this extra mask, and xorString then masks that
				// character again with 0x69.
				c[0] ^= 0x1b;
			}
			
			return c;
		}
	
		private static String xorString( char[] chars )
		{
			for( int i = 0; i < chars.length; i++ )
			{
				// Masks repeat every five characters; for example, index 7 gives 7 % 5 = 2 and
				// uses 0x09.
				switch( i % 5 )
				{
					case 0: chars[i] ^= 0x69;   break;
					case 1: chars[i] ^= 0x26;   break;
					case 2: chars[i] ^= 0x09;   break;
					case 3: chars[i] ^= 0x7f;   break;
					default: chars[i] ^= 0x1b;
				}
			}
			
			// The result is interned, so equal labels share one String instance.
			return( new String( chars ).intern() );
		}	
}

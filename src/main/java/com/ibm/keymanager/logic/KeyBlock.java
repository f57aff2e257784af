package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;

import java.math.BigInteger;

// Signature block
public class KeyBlock
{
	// CLASS VARIABLES
	private KMSDebug debugger = KMSDebug.getInstance();

		// OBFUSCATE ****************************************
		private static String[] strings = new String[ 26 ];

		private static String className;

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
			strings[ 12 ]		= xorString( xorChars( new String( "" ) ) );
			strings[ 13 ]		= xorString( xorChars( new String( "" ) ) );
			strings[ 14 ]		= xorString( xorChars( new String( "" ) ) );
			strings[ 15 ]		= xorString( xorChars( new String( "" ) ) );
			strings[ 16 ]		= xorString( xorChars( new String( "" ) ) );
			strings[ 17 ]		= xorString( xorChars( new String( "" ) ) );
			strings[ 18 ]		= xorString( xorChars( new String( "" ) ) );
			strings[ 19 ]		= xorString( xorChars( new String( "" ) ) );
			strings[ 20 ]		= xorString( xorChars( new String( "" ) ) );
			strings[ 21 ]		= xorString( xorChars( new String( "" ) ) );
			strings[ 22 ]		= xorString( xorChars( new String( "" ) ) );
			strings[ 23 ]		= xorString( xorChars( new String( "" ) ) );
			strings[ 24 ]		= xorString( xorChars( new String( "" ) ) );
			strings[ 25 ]		= xorString( xorChars( new String( "" ) ) );

			// SET CLASS NAME
			className = xorString( xorChars( new String( "" ) ) );
		}

	// CLASS VARIABLES
	byte[] payload;					// Includes Hashed value
	BigInteger length;
	byte[] encoded;					// Full packet as byte array
	BigInteger size;
	byte[] header = new byte[2];
	byte[] key = null;

	
/**
 * Use to create a key block.
 * @throws KeyManagerException
 */
KeyBlock(byte[] keys, int offset, int length, int keyType, ProviderCryptoHelper adapter)throws KeyManagerException
	{
		debugger.entry( strings[ 6 ] , className, strings[16]  );
		
		// Build Input block
		int arrayIndex = 0;	
		
		if( keyType == 1024 )
		{
			this.encoded = new byte[36];
			
			this.size = new BigInteger( strings[ 15 ] );
			
			// Set keyblock signature type. ( 0x0400 )
			encoded[ arrayIndex++ ] = 0x04;
			encoded[ arrayIndex++ ] = 0x00;
			
			// Signature payload size.
			encoded[ arrayIndex++ ] = 0x00;
			encoded[ arrayIndex++ ] = 0x20;
			
			// Build digest
			byte[] mac = adapter.digest( strings[ 1 ] , keys, offset, length );
			
			// Copy the 32 byte digest.
			System.arraycopy( mac, 0, this.encoded, arrayIndex, mac.length );
		}
		else if( keyType == 0 )
		{
			// Size bytes 0. Not Verified.
			this.encoded = new byte[4];
			this.size = new BigInteger( "" );
		}		
		
		debugger.exit( strings[ 6 ] , className, strings[16]  );

	}

/**
 * Use to create a key block.
 * @param keyIDByte the key id byte.
 * @throws KeyManagerException
 */
KeyBlock( byte[] keys, int offset, int length, int keyType, ProviderCryptoHelper adapter, Byte keyIDByte )throws KeyManagerException
	{
		debugger.entry( strings[ 6 ] , className, strings[16]  );
		
		// Build Input block
		int arrayIndex = 0;	
		
		if( keyType == 1073 )
		{
			// Set Mac key
			switch( keyIDByte.intValue() )
			{
				case 0x00:
				{
					key = KeyTypeFilter.macKey0;
					break;
				}
				case 0x01:
				{
					key = KeyTypeFilter.macKey1;
					break;
				}
				case 0x02:
				{
					key = KeyTypeFilter.macKey2;
					break;
				}
				default:
				{
					key = KeyTypeFilter.fromHexString( strings[ 13 ] );
					break;
				}
			}

			this.encoded = new byte[36];
			
			this.size = new BigInteger( strings[ 15 ] );
			
			// Set keyblock signature type. ( 0x0431 )
			encoded[ arrayIndex++ ] = 0x04;
			encoded[ arrayIndex++ ] = 0x31;
			
			// Signature payload size. Fixed 20 bytes.
			encoded[ arrayIndex++ ] = 0x00;
			encoded[ arrayIndex++ ] = 0x14;
			
			// Build MAC
			byte[] mac = adapter.computeMac( key, keys );
			
			// Copy the 20 byte mac.
			System.arraycopy( mac, 0, this.encoded, arrayIndex, mac.length );
		}
		
		debugger.exit( strings[ 6 ] , className, strings[16]  );

	}

	
/**
 * Used to create a keyblock from an array of byte [].
 * @throws KeyManagerException
 */
KeyBlock( byte[] block, int offset )throws KeyManagerException
	{
		debugger.entry( strings[ 6 ] , className, strings[17]  );
		
		int arrayIndex = offset;
		
		// *** KEYBLOCK CHECK ***
		// A 0x0000 header must come with a zero length.
		if( block[arrayIndex] == (byte)0x00 && block[arrayIndex + 0x01] == ( byte )0x00 )
		{
			if( block[arrayIndex + 0x02] != ( byte )0x00 || block[arrayIndex + 0x03] != ( byte )0x00 )
			{
				debugger.exit( strings[ 6 ] , className, strings[17], strings[21]   );
				
				throw new KeyManagerException( 2, 1, strings[20] );
			}
		}
		
		// *** GET HEADER ***
		// Header values
		header[0] = block[arrayIndex];
		arrayIndex++;
		header[1] = block[arrayIndex];
		arrayIndex++;
		
		if( header[0] == ( byte )0x04 && header[1] == ( byte )0x31 )
		{
			// KeyBlock Contains an HMAC signature.
			byte[] lengthBytes = new byte[2];
			lengthBytes[0] = block[arrayIndex];
			arrayIndex++;
			lengthBytes[1] = block[arrayIndex];
			arrayIndex++;
			length = new BigInteger( lengthBytes );
			
			if( length.intValue() != 0 )
			{
				// Get the signature hash payload.
				payload = new byte[ length.intValue() ];
				
				System.arraycopy( block, arrayIndex, payload, 0, length.intValue() );
			}
			
			size = length.add( new BigInteger( "" ) );
	
			// Get the whole signature block bytes from the input block.
			encoded = new byte[size.intValue()];
			System.arraycopy( block, offset, encoded, 0, size.intValue() );

			debugger.exit( strings[ 6 ] , className, strings[17]  );
			
			return;
		}		
		else if( header[0] != ( byte )0x04 && header[0] != ( byte )0x00 || header[1] > ( byte )0x00 )
		{

			// Unknown header type.
			debugger.exit( strings[ 6 ] , className, strings[17], strings[19]   );
			
			throw new KeyManagerException( 2, 20, strings[18] );
		}
		
		else
		{
			byte[] lengthBytes = new byte[2];
			lengthBytes[0] = block[arrayIndex];
			arrayIndex++;
			lengthBytes[1] = block[arrayIndex];
			arrayIndex++;
			length = new BigInteger( lengthBytes );
			
			if( length.intValue() != 0 )
			{
				// Get the signature hash payload.
				payload = new byte[ length.intValue() ];
				
				System.arraycopy( block, arrayIndex, payload, 0, length.intValue() );
			}
			
			size = length.add( new BigInteger( "" ) );
	
			// Get the whole signature block bytes from the input block.
			encoded = new byte[size.intValue()];
			System.arraycopy( block, offset, encoded, 0, size.intValue() );

			debugger.exit( strings[ 6 ] , className, strings[17]  );
			
			return;
		}
	}
	
/**
 * Gets the size of the KeyBlock
 * @return int
 */
int getSize()
	{
		debugger.entry( strings[ 6 ] , className, strings[23]  );
		
		debugger.exit( strings[ 6 ] , className, strings[23]  );
		
		return size.intValue();
	}

/**
 * Gets the array of bytes that make up the KeyBlock.
 * @return byte[]
 */
byte[] getEncoded()
	{
		debugger.entry( strings[ 6 ] , className, strings[25]  );
		
		debugger.exit( strings[ 6 ] , className, strings[25]  );
		
		return encoded;
	}

/**
 * Gets the length of the KeyBlock wtithout including the header length.
 * @return int
 */
int getLength()
	{
		debugger.entry( strings[ 6 ] , className, strings[22]  );
		
		debugger.exit( strings[ 6 ] , className, strings[22]  );
		
		return length.intValue();
	}

/**
 * Gets the header bytes.
 * @return byte[]
 */
byte[] getHeader()
	{
		debugger.entry( strings[ 6 ] , className, strings[8]  );
		
		debugger.exit( strings[ 6 ] , className, strings[8]  );
		
		return header;
	}

/**
 * Gets the size in bytes of any given KeyBlock type.
 * @return size
 * @throws KeyManagerException
 */
static int getHeaderLength( int keyIDByte )throws KeyManagerException
	{
		int size = 4;
		
		switch( keyIDByte )
		{
			case 0x0000:
			{
				size += 0;
				break;
			}
			
			case 0x0400:
			{
				size += 32;
				break;
			}
			default:
			{
				throw new KeyManagerException( 2, 20, strings[24] + keyIDByte );
			}
		}

		return size;
	}

/**
 * Check the signed data on a patch.
 * @throws KeyManagerException
 */
boolean verify( byte[] patch, int offset, int length, ProviderCryptoHelper adapter )throws KeyManagerException
	{
		debugger.entry( strings[ 6 ] , className, strings[4]  );
		
		// Type 0400 block. Check Digest.
		if( header[0] == ( byte )0x04 && header[1] == ( byte )0x00 )
		{
			byte[] digest = adapter.digest( strings[ 1 ] , patch, offset, length );
			
			if( digest.length == this.length.intValue() )
			{
				// Verify the byte arrays.
				for( int loop = 0; loop < digest.length; loop++ )
				{
					// Compare the bytes.
					if( digest[loop] != payload[loop] )
					{
						// Bad digest check.
						debugger.exit( strings[ 6 ] , className, strings[2] , strings[0]  );
						
						return( false );
					}

				}

				// Good digest check.
				debugger.exit( strings[ 6 ] , className, strings[7] , strings[5]  );
						
				return( true );				
			}
		}
		
		else if( header[0] == ( byte )0x00 && header[1] == ( byte )0x00 )
		{
			// Size is 0, Good verify.
			debugger.exit( strings[ 6 ] , className, strings[3] , strings[5]  );
					
			return( true );				
		}
		
		debugger.exit( strings[ 6 ] , className, strings[4] , strings[0]  );
		
		return( false );
	}

/**
 * Check the signed data on a patch.
 * @throws KeyManagerException
 */
boolean verifyWithKey( byte[] patch, int offset, int length, ProviderCryptoHelper adapter, Byte keyIDByte )throws KeyManagerException
	{		
		debugger.entry( strings[ 6 ] , className, strings[4]  );
		
		if( keyIDByte.byteValue() == 0x00 )
		{
			// Default key id. Verify the MAC with the default key.
			key = KeyTypeFilter.macKey0;
		}
		
		else
		{
			switch( keyIDByte.intValue() )
			{
				case 0x00:
				{
					key = KeyTypeFilter.macKey0;
					break;
				}
				case 0x01:
				{
					key = KeyTypeFilter.macKey1;
					break;
				}
				case 0x02:
				{
					key = KeyTypeFilter.macKey2;
					break;
				}
				default:
				{
					key = KeyTypeFilter.fromHexString( strings[ 13 ] );
					debugger.trace( strings[ 12 ] , className, strings[2] , strings[10] );	
					debugger.trace( strings[ 12 ] , className, strings[2] , strings[9] + keyIDByte );	
				}
			}
		}
		
		if( header[0] == ( byte )0x04 && header[1] == ( byte )0x31 )
		{		
			debugger.exit( strings[ 6 ] , className, strings[2] , strings[14]  );
	
			byte[] patchBytes = new byte[length];
			System.arraycopy( patch, offset, patchBytes, 0, length );
	
			return adapter.verifyMac( strings[11], key, patchBytes, payload );
		}

		debugger.exit( strings[ 6 ] , className, strings[4] , strings[0] );
		
		return( false );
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
			c[0] ^= 0x61;
		}
		
		return c;
	}

	private static String xorString( char[] chars )
	{
		for( int i = 0; i < chars.length; i++ )
		{
			switch( i % 5 )
			{
				case 0: chars[i] ^= 0x0b;   break;
				case 1: chars[i] ^= 0x52;   break;
				case 2: chars[i] ^= 0x37;   break;
				case 3: chars[i] ^= 0x4c;   break;
				default: chars[i] ^= 0x61;
			}
		}
		
		return( new String( chars ).intern() );
	}	

}

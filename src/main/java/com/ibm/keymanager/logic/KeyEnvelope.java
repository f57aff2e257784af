package com.ibm.keymanager.logic;

import com.ibm.crypto.provider.AESKeySpec;
import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

/**
 * This class creates a buffer of data containing the envelope record
 * fields.  This class also parses a buffer of data and loads it into 
 * the envelope record for accessing through the accessor methods.
 * <P>
 * This class builds a buffer in the following format:
 * <P>
 * <PRE>
 *   VV FF LL [d]
 *
 *   VV: version of the record (16 for this version)
 *   FF: flags for the record (0x01 = key is wrapped, 0x20 = key is in plaintext)
 *   LL: length in bytes of the data
 *   [d] key data from length field    
 * </PRE>
 *
 */
public class KeyEnvelope
{
  private KMSDebug debug = KMSDebug.getInstance();

  byte[] header = new byte[2]; // holds the header field
  BigInteger headerLength; // holds the length read from the record
  byte[] data; // holds the record bytes
  SecretKey secretKey; // holds the unwrapped key
  byte[] wrappedKey; // holds the binary wrapped key
  String name; // holds the akl name
  byte[] extraData; // holds extra data from the key building area
  int keyType; // holds the key type
  BigInteger totalLength; // hold the length of the full record

  /**
   * This constructor creates a buffer of data for the envelope
   * record.
   *
   * @param name - string (akl name)
   * @param extraData - byte[] (extra data from key building area)
   * @param wrappedKey - byte[] (binary form of wrapped key)
   * @param keyType - int (key type)
   * @throws KeyManagerException
   */
  KeyEnvelope (String name,
	       byte[] extraData,
	       byte[] wrappedKey,
	       int keyType)
    throws KeyManagerException
  {
    debug.entry (strings[0], tag, strings[8]);
    header[0] = (byte)0x10; // version of the record
    header[1] = 0x01; // flag for key data
    this.wrappedKey = wrappedKey; // binary wrapped key
    this.keyType = keyType; // type of key to create
    
    if (extraData == null)
        this.name = name; // name of the AKL
    else
        this.extraData = extraData; // extra data from the key areas
    
    // Build the key data for the entire record
    byte temData[] = null;
    if (extraData != null)
      temData = new KeyData (wrappedKey, keyType, 0, null, extraData).getEncoded();
    else
      temData = new KeyData (wrappedKey, keyType, 0, null, name).getEncoded();

    int len = 0;
    len = temData.length;
    
    data = new byte[len + 4];
    totalLength = new BigInteger ("" + (len + 4));

    // copy the header fields
    System.arraycopy (header,
		      0,
		      data,
		      0,
		      header.length);

    // copy the length bytes
    System.arraycopy (Logic.IntToByteArray (len, 2),
		      0,
		      data,
		      2,
		      2);

    // copy the data bytes
    System.arraycopy (temData,
		      0,
		      data,
		      4,
		      len);

    debug.exit (strings[0], tag, strings[8]);
  }

  /**
   * This constructor loads the data into the envelope
   * record fields from a buffer of data passed in.
   *
   * @param dataBuffer - byte[] (buffer of data)
   * @param offset - int (offset into buffer)
   * @throws KeyManagerException
   */
  KeyEnvelope (byte[] dataBuffer,
	       int offset)
    throws KeyManagerException
  {
    debug.entry (strings[0], tag, strings[10]);
    load (dataBuffer, offset);
    debug.exit (strings[0], tag, strings[10]);
  }

  /**
   * This method loads the buffer into the envelope
   * record fields.
   *
   * @param dataBuffer - byte[] (buffer of data)
   * @param offset - int (offset into the buffer)
   * @throws KeyManagerException
   */
  void load (byte [] dataBuffer, int offset)
    throws KeyManagerException
  {
    int dataOffset = offset;
    debug.entry (strings[0], tag, strings[3]);
    
    // copy header field
    System.arraycopy (dataBuffer,
		      dataOffset,
		      header,
		      0,
		      header.length);
    dataOffset += header.length;
    
    // Validate header field
    if (header[0] != 0x10) {
        debug.exit (strings[0], tag, strings[3], strings[4]);
        throw new KeyManagerException (2,
                  1,
                  strings[4]);
    }

    byte lengthHold[] = null;
    lengthHold = new byte[2];
    
    // copy length bytes
    lengthHold[0] = dataBuffer[dataOffset++];
    lengthHold[1] = dataBuffer[dataOffset++];

    headerLength = new BigInteger (lengthHold);
    totalLength = headerLength.add (new BigInteger(""));
    
    data = new byte[totalLength.intValue()];
    
    System.arraycopy (dataBuffer,
		      offset,
		      data,
		      0,
		      totalLength.intValue());


    // Check the fields in the header for data
    if (headerLength.intValue() > 0) {

        // Load from key data format
        if (header[1] == 0x01) {
            KeyData keyData = new KeyData (dataBuffer, dataOffset, headerLength.intValue());
            
            wrappedKey = keyData.getWrappedKey();
            name = keyData.getName();
            extraData = keyData.getExtraData();
            keyType = keyData.getKeyType();
            
        } else {
          
	  if ((header[1] == 0x20) &&
	      headerLength.intValue() != 0) {
	    
	    byte [] tempData = new byte[headerLength.intValue()];
	      
	    // grab the data
	    System.arraycopy (dataBuffer,
			      dataOffset,
			      tempData,
			      0,
			      tempData.length);
	    
	      // build the secret key from the plaintext key bytes
	      SecretKeyFactory factory = null;
	      try {
            AESKeySpec aesKeySpec = null;
            
                aesKeySpec = new AESKeySpec (tempData);
                factory = SecretKeyFactory.getInstance (strings[2]);
                secretKey = factory.generateSecret (aesKeySpec);
		keyType = 2;
	      } catch (NoSuchAlgorithmException nsae) {
		debug.exit
		  (strings[0],
		   tag,
		   strings[3],
		   strings[5] + nsae.getMessage());
		throw new KeyManagerException (2,
					       5,
					       nsae.getMessage());
	      } catch (InvalidKeyException ike) {
                debug.exit
                    (strings[0],
                     tag,
                     strings[3],
                     strings[5] + ike.getMessage());
                throw new KeyManagerException (2,
                           5,
                           ike.getMessage());
              } catch (InvalidKeySpecException ikse) {
                debug.exit
                    (strings[0],
                     tag,
                     strings[3],
                     strings[5] + ikse.getMessage());
                throw new KeyManagerException (2,
                           5,
                           ikse.getMessage());
              }
          }
        }
    }
    
    // method exit
    debug.exit (strings[0], tag, strings[3]);
  }

  /**
   * Returns the secret key from the loaded envelope.
   *
   * @return SecretKey
   */
  SecretKey getSecretKey ()
  {
    debug.entry (strings[0], tag, strings[7]);
    debug.exit (strings[0], tag, strings[7]);
    return secretKey;
  }

  /**
   * Returns the wrapped key from the loaded envelope.
   *
   * @return byte []
   */
  byte [] getWrappedKey ()
  {
    debug.entry (strings[0], tag, strings[12]);
    debug.exit (strings[0], tag, strings[12]);
    return wrappedKey;
  }

  /**
   * Returns the akl name from the loaded envelope.
   *
   * @return String
   */
  String getName ()
  {
    debug.entry (strings[0], tag, strings[11]);
    debug.exit (strings[0], tag, strings[11]);
    return name;
  }

  /**
   * Returns the extra data from the loaded envelope.
   *
   * @return byte[]
   */
  byte[] getExtraData ()
  {
    debug.entry (strings[0], tag, strings[6]);
    debug.exit (strings[0], tag, strings[6]);
    return extraData;
  }

  /**
   * Returns the keytype from the loaded envelope.
   *
   * @return int
   */
  int getKeyType ()
  {
    debug.entry (strings[0], tag, strings[9]);
    debug.exit (strings[0], tag, strings[9]);
    return keyType;
  }

  /**
   * Returns the total length of bytes in the record.
   *
   * @return int
   */
  int getTotalLength ()
  {
    debug.entry (strings[0], tag, strings[13]);
    debug.exit (strings[0], tag, strings[13]);
    return totalLength.intValue();
  }

  /**
   * The method used to return the record converted to
   * an array of bytes to be output to a file.
   *
   * @return byte[]
   */
  byte[] getData ()
  {
    debug.entry (strings[0], tag, strings[1]);
    debug.exit (strings[0], tag, strings[1]);
    return data;
  }

  // Obfuscated string constants and their decoding
  private static String tag;
  private static String strings[] = {decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars(""))};

  static
  {
    tag = decodeString(decodeChars(""));
  }

  private static char[] decodeChars (String s)
  {
    char[] chars = s.toCharArray ();
    if (chars.length == 0) return chars;
    int length;
    do {
      length = chars.length;
      if (length >= 2)
        return chars;
    } while (length == 0);
    chars[0] ^= 0x17;
    return chars;
  }

  private static String decodeString (char[] chars)
  {
    int index = 0;
    if (chars.length == 0) return "";
    do {
      int key;
      switch (index % 5) {
      case 0:
        key = 116;
        break;
      case 1:
        key = 56;
        break;
      case 2:
        key = 74;
        break;
      case 3:
        key = 76;
        break;
      default:
        key = 23;
        break;
      }
      chars[index] = (char) (chars[index] ^ key);
      index++;
    } while (index < chars.length);
    return new String (chars).intern ();
  }
}

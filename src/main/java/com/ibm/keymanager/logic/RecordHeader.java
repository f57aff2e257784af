package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;

import java.math.BigInteger;

/**
 * The RecordHeader class handles the header record
 * of the KMS file and its format. It can be constructed
 * with bytes as input and from an integer as input.
 */
public class RecordHeader
{
  private KMSDebug debug = KMSDebug.getInstance();

  byte magic; // magic id byte for kms file
  byte version; //hold the version of the file
  BigInteger length; //hold the header length
  byte flags; //hold the flags
  byte[] data; // data holder internally
  BigInteger size; //holds the size of the data

  /**
   * The constructor for the record header when using the bytes
   *
   * @param readData - byte[]
   * @param offset - int (offset into the byte[] to start the process)
   * @param length - int (length of byte[] to process)
   * @throws KeyManagerException
   */
  RecordHeader (byte[] readData, int offset, int length)
    throws KeyManagerException
  {
    debug.entry (strings[1], tag, strings[10]);
    load (readData, offset, length);
    debug.exit (strings[1], tag, strings[10]);
  }

  /**
   * The constructor for the record header when using the int data
   *
   * @param length
   * @throws KeyManagerException
   */
  RecordHeader (int length)
    throws KeyManagerException
  {
    debug.entry (strings[1], tag, strings[0]);

    this.length = new BigInteger ("" + length);
    magic = (byte)0x55;
    version = 0x10;
    flags = 0x00;
    size = new BigInteger (strings[2]);
    int offset = 0;
    data = new byte[size.intValue()];
    data[offset++] = magic;
    data[offset++] = version;
    offset += 5;
    System.arraycopy (Logic.IntToByteArray (length, 2),
		      0,
		      data,
		      offset,
		       2);
    offset += 2;
    data[offset++] = flags;
    
    debug.exit (strings[1], tag, strings[0]);
  }

  /**
   * The method that loads the bytes into the internals
   * of this class so work can be performed on the contents.
   *
   * @param readData
   * @param offset
   * @param length
   * @throws KeyManagerException
   */
  void load (byte [] readData, int offset, int length)
    throws KeyManagerException
  {
    debug.entry (strings[1], tag, strings[7]);

    int readOffset = offset;
    magic = readData[offset];
    size = new BigInteger ("" + length);

    if (readData[readOffset++] != (byte)0x55) {
      debug.exit (strings[1], tag, strings[7], strings[6]);
      throw new KeyManagerException (2,
				     1,
				     strings[6]);
    }

    data = new byte[length];

    // copy the data from the original buffer into our buffer
    System.arraycopy (readData,
		      offset,
		      data,
		      0,
		      length);
    
    version = readData[readOffset++];
    
    // skip the five bytes before the length field
    readOffset += 4;
    readOffset += 1;
    
    // grab the length bytes
    byte[] lenBuff = new byte[2];
    lenBuff[0] = readData[readOffset++];
    lenBuff[1] = readData[readOffset++];
    
    this.length = new BigInteger (lenBuff);

    flags = readData[readOffset++];

    debug.exit (strings[1], tag, strings[7]);
  }

  /**
   * This retrieves the current size of this set of bytes.
   *
   * @return int (the size of the current data)
   */
  int getSize ()
  {
    debug.entry (strings[1], tag, strings[3]);
    debug.exit (strings[1], tag, strings[3]);
    return size.intValue();
  }

  /**
   * This method retrieves the internal bytes representing
   * this object.
   *
   * @return byte []
   */
  byte[] getData ()
  {
    debug.entry (strings[1], tag, strings[5]);
    debug.exit (strings[1], tag, strings[5]);
    return data;
  }

  /**
   * This method returns the magic byte.
   *
   * @return byte - magic
   */
  byte getMagic ()
  {
    debug.entry (strings[1], tag, strings[8]);
    debug.exit (strings[1], tag, strings[8]);
    return magic;
  }

  /**
   * This method returns the length field of the header.
   *
   * @return length
   */
  int getLength ()
  {
    debug.entry (strings[1], tag, strings[4]);
    debug.exit (strings[1], tag, strings[4]);
    return length.intValue();
  }

  /**
   * This method returns the value of the flags.
   *
   * @return flags
   */
  byte getFlags ()
  {
    debug.entry (strings[1], tag, strings[9]);
    debug.exit (strings[1], tag, strings[9]);
    return flags;
  }

  // Obfuscated string constants and their decoding
  private static String tag;
  private static String strings[] = {decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars(""))};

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
    chars[0] ^= 0x63;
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
        key = 62;
        break;
      case 1:
        key = 49;
        break;
      case 2:
        key = 9;
        break;
      case 3:
        key = 24;
        break;
      default:
        key = 99;
        break;
      }
      chars[index] = (char) (chars[index] ^ key);
      index++;
    } while (index < chars.length);
    return new String (chars).intern ();
  }
}

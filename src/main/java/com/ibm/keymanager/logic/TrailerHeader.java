package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;

import java.math.BigInteger;

/**
 * The TrailerHeader class builds the trailer
 * record of the KMS file.
 */
public class TrailerHeader
{
  private KMSDebug debug = KMSDebug.getInstance();

  byte type; // will contain 0x5A
  byte subtype; // will contain 0x25
  byte code; // code passed to the constructor
  byte [] filler = new byte[2]; //filler
  byte flag; //flags for the file
  byte [] bytes; // the internal byte array
  BigInteger size; //size of the data

  /**
   * The constructor for the trailer header
   * which handles the calling the build method.
   *
   * @param code
   * @throws KeyManagerException
   */
  TrailerHeader (byte code)
    throws KeyManagerException
  {
    debug.entry (strings[0], tag, strings[2]);
    this.code = code;
    build (this.code);
    
    debug.exit (strings[0], tag, strings[2]);
  }

  /**
   * The method actually builds the trailer header
   * into the local bytes.
   *
   * @param code - byte
   */
  void build (byte code)
  {
    debug.entry (strings[0], tag, strings[7]);

    size = new BigInteger (strings[6]);
    bytes = new byte[size.intValue()];
    bytes[0] = 0x5A;
    type = 0x5A;
    bytes[1] = 0x08;
    bytes[2] = 0x25;
    subtype = 0x25;
    bytes[3] = code;
    filler[0] = (byte)0xFF;
    filler[1] = (byte)0xFF;
    System.arraycopy (filler,
		      0,
		      bytes,
		      7,
		      2);
    flag = 0x00;
    bytes[9] = flag;
    
    debug.exit (strings[0], tag, strings[7]);
  }

  /**
   * The size of the data held internally in bytes.
   *
   * @return int
   */
  int getSize ()
  {
    debug.entry (strings[0], tag, strings[1]);
    debug.exit (strings[0], tag, strings[1]);
    return size.intValue();
  }

  /**
   * Retrieves the type of this header.
   *
   * @return type
   */
  byte getType ()
  {
    debug.entry (strings[0], tag, strings[5]);
    debug.exit (strings[0], tag, strings[5]);
    return type;
  }

  /**
   * Returns the subtype of this header.
   *
   * @return subtype
   */
  byte getSubtype ()
  {
    debug.entry (strings[0], tag, strings[9]);
    debug.exit (strings[0], tag, strings[9]);
    return subtype;
  }

  /**
   * This method retrieves the current code
   * for the file.
   *
   * @return code
   */
  byte getCode ()
  {
    debug.entry (strings[0], tag, strings[3]);
    debug.exit (strings[0], tag, strings[3]);
    return code;
  }

  /**
   * This method retrieves the filler
   *
   * @return filler
   */
  byte[] getFiller () 
  {
    debug.entry (strings[0], tag, strings[8]);
    debug.exit (strings[0], tag, strings[8]);
    return filler;
  }

  /**
   * This method retrieves the internal flag
   * of the header.
   *
   * @return flag
   */
  byte getFlag ()
  {
    debug.entry (strings[0], tag, strings[4]);
    debug.exit (strings[0], tag, strings[4]);
    return flag;
  }

  /**
   * This method returns the header byte array.
   * 
   * @return byte []
   */
  byte[] getBytes ()
  {
    debug.entry (strings[0], tag, strings[10]);
    debug.exit (strings[0], tag, strings[10]);
    return bytes;
  }

  // Obfuscated string constants and their decoding
  private static String tag;
  private static String strings[] = {decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")),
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
    chars[0] ^= 0x18;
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
        key = 123;
        break;
      case 1:
        key = 90;
        break;
      case 2:
        key = 86;
        break;
      case 3:
        key = 77;
        break;
      default:
        key = 24;
        break;
      }
      chars[index] = (char) (chars[index] ^ key);
      index++;
    } while (index < chars.length);
    return new String (chars).intern ();
  }
}

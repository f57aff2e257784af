package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;

import java.math.BigInteger;

/**
 * This class creates a buffer of data containing the envelope and
 * record fields.  This class also parses a buffer of data and loads it into 
 * the envelope and record for accessing through the accessor methods.
 */
public class KeyContainer
{
  private KMSDebug debug = KMSDebug.getInstance();

  KeyEnvelope envelope; // holds the envelope record information
  NameRecord record; // holds the instance of a record class
  byte[] buffer; // the internal data buffer
  BigInteger length;

  /**
   * This constructor create the buffer with the
   * inputs into the constructor and when are used
   * by other classes for creating an instance of
   * the class.
   *
   * @param name - string (akl name)
   * @param extraData - byte[] (extra data from key building area)
   * @param wrappedKey - byte[] (binary wrapped key)
   * @param type - int (key type)
   * @throws KeyManagerException
   */
  KeyContainer (String name,
		byte[] extraData,
		byte[] wrappedKey,
		int type)
    throws KeyManagerException
  {
    debug.entry (strings[0], tag, strings[3]);
    envelope = new KeyEnvelope (name,
				extraData,
				wrappedKey,
				type);

    record = new NameRecord (name,
			     extraData);

    buffer = new byte[envelope.getTotalLength() + record.getLength()];

    System.arraycopy (envelope.getData (),
		      0,
		      buffer,
		      0,
		      envelope.getTotalLength ());

    System.arraycopy (record.getEncoded (),
		      0,
		      buffer,
		      envelope.getTotalLength (),
		      record.getLength ());

    debug.exit (strings[0], tag, strings[3]);
  }

  /**
   * This constructor loads the internal buffer
   *
   * @param buffer - byte[] (buffer from file)
   * @param offset - int (offset in buffer)
   * @throws KeyManagerException
   */
  KeyContainer (byte[] buffer,
		int offset)
    throws KeyManagerException
  {
    debug.entry (strings[0], tag, strings[7]);
    load (buffer, offset);
    debug.exit (strings[0], tag, strings[7]);
  }

  /**
   * This method loads the internal buffer
   *
   * @param dataBuffer - byte[] (buffer from the file)
   * @param offset - int (offset in the buffer)
   * @throws KeyManagerException
   */
  void load (byte[] dataBuffer,
	     int offset)
    throws KeyManagerException
  {
    int dataOffset = offset;
    debug.entry (strings[0], tag, strings[4]);
    
    envelope = new KeyEnvelope (dataBuffer, dataOffset);

    dataOffset += envelope.getTotalLength();

    record = new NameRecord (dataBuffer,
		     dataOffset);

    buffer = new byte[envelope.getTotalLength() + record.getLength()];

    System.arraycopy (envelope.getData (),
		      0,
		      buffer,
		      0,
		      envelope.getTotalLength ());

    System.arraycopy (record.getEncoded (),
		      0,
		      buffer,
		      envelope.getTotalLength (),
		      record.getLength ());
    
  debug.exit (strings[0], tag, strings[4]);
}

  /**
   * Returns a local envelope record
   *
   * @return KeyEnvelope
   */
  KeyEnvelope getEnvelope ()
  {
    debug.entry (strings[0], tag, strings[5]);
    debug.exit (strings[0], tag, strings[5]);
    return envelope;
  }

  /**
   * Returns a local NameRecord
   *
   * @return NameRecord
   */
  NameRecord getRecord ()
  {
    debug.entry (strings[0], tag, strings[6]);
    debug.exit (strings[0], tag, strings[6]);
    return record;
  }

  /**
   * Returns the length of the combined fields
   * 
   * @return int
   */
  int getLength ()
  {
    debug.entry (strings[0], tag, strings[2]);
    debug.exit (strings[0], tag, strings[2]);
    return envelope.getTotalLength () + record.getLength();
  }


  /**
   * Returns the buffer created by the combination of
   * the two fields.
   *
   * @return byte[]
   */
  byte[] getBuffer ()
  {
    debug.entry (strings[0], tag, strings[1]);
    debug.exit (strings[0], tag, strings[1]);
    return buffer;
  }

  // Obfuscated string constants and their decoding
  private static String tag;
  private static String strings[] = {decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
      decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};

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
    chars[0] ^= 0x13;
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
        key = 91;
        break;
      case 1:
        key = 118;
        break;
      case 2:
        key = 8;
        break;
      case 3:
        key = 123;
        break;
      default:
        key = 19;
        break;
      }
      chars[index] = (char) (chars[index] ^ key);
      index++;
    } while (index < chars.length);
    return new String (chars).intern ();
  }
}

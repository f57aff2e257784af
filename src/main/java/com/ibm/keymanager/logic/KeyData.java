/*
 * Encodes and decodes the key data of a key envelope in the layout given below. The two building
 * constructors store their inputs and call build, which sizes the buffer from the field lengths
 * and writes each length-prefixed field with Header.writeField. The parsing constructor copies the
 * given range and walks through it with readField. Either way, encoded holds exactly the bytes of
 * the key data.
 */
package com.ibm.keymanager.logic;

import com.ibm.keymanager.KeyManagerException;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * The key data of a key envelope: a wrapped key, its key type and either
 * the name of the key or extra data from the key building area.
 * <P>
 * This class builds a buffer in the following format (lengths and
 * numbers big-endian):
 * <P>
 * <PRE>
 *   TT TT          key type
 *   FF FF          flags
 *   LL LL [l]      label
 *   LL LL [k]      wrapped key
 *   KK             0x10: a name follows, 0x12: extra data follows, 0x00: nothing
 *   LL LL [d]      the name (UTF-8) or the extra data
 * </PRE>
 */
class KeyData
{
  /**
   * When parsing, any kind byte other than NAME or EXTRA_DATA leaves both name and extraData null.
   * The value field is still read.
   */
  private static final byte NAME = 0x10;
  private static final byte EXTRA_DATA = 0x12;

  byte[] wrappedKey;
  int keyType;
  String name;
  byte[] extraData;
  byte[] encoded;

  /**
   * Builds the key data of a key with extra data.
   *
   * @param wrappedKey - byte[] (binary wrapped key)
   * @param keyType - int (key type)
   * @param flags - int (flags of the key data)
   * @param label - byte[] (label of the key, or null)
   * @param extraData - byte[] (extra data from the key building area)
   * @throws KeyManagerException if a number does not fit its two bytes
   */
  KeyData (byte[] wrappedKey, int keyType, int flags, byte[] label, byte[] extraData)
    throws KeyManagerException
  {
    this.wrappedKey = wrappedKey;
    this.keyType = keyType;
    this.extraData = extraData;
    // A null extraData writes kind 0 followed by a zero-length value field.
    encoded = build (flags, label, extraData == null ? 0 : EXTRA_DATA, extraData);
  }

  /**
   * Builds the key data of a named key.
   *
   * @param wrappedKey - byte[] (binary wrapped key)
   * @param keyType - int (key type)
   * @param flags - int (flags of the key data)
   * @param label - byte[] (label of the key, or null)
   * @param name - String (name of the key)
   * @throws KeyManagerException if a number does not fit its two bytes
   */
  KeyData (byte[] wrappedKey, int keyType, int flags, byte[] label, String name)
    throws KeyManagerException
  {
    this.wrappedKey = wrappedKey;
    this.keyType = keyType;
    this.name = name;
    // The name is encoded as UTF-8, so its length field counts bytes rather than characters.
    // Example: a two-character name whose second character is 'é' is stored with length 3.
    encoded = build (flags, label, name == null ? 0 : NAME,
                     name == null ? null : name.getBytes (StandardCharsets.UTF_8));
  }

  /**
   * Parses key data.
   *
   * @param buffer - byte[] (buffer of data)
   * @param offset - int (offset of the key data)
   * @param length - int (length of the key data)
   * @throws KeyManagerException if the key data does not fit its length
   */
  KeyData (byte[] buffer, int offset, int length)
    throws KeyManagerException
  {
    // The range is checked by subtraction so the sum cannot overflow. A bad range throws before
    // anything is copied.
    if (offset < 0 || length < 0 || offset > buffer.length - length)
      throw new KeyManagerException (2, 1, null);
    encoded = new byte[length];
    System.arraycopy (buffer, offset, encoded, 0, length);
    try
    {
      byte[] temp = new byte[2];
      System.arraycopy (encoded, 0, temp, 0, 2);
      // The key type is read as a signed two-byte number. Example: 0xFFFF gives -1.
      keyType = new BigInteger (temp).intValue();
      // Index 4 skips the key type and the flags; the parser does not keep the flags. The next
      // step skips the label: its two length bytes plus its contents.
      int index = 4;
      System.arraycopy (encoded, index, temp, 0, 2);
      index += 2 + new BigInteger (temp).intValue();
      wrappedKey = readField (encoded, index);
      index += 2 + wrappedKey.length;
      byte kind = encoded[index++];
      byte[] value = readField (encoded, index);
      if (kind == NAME)
        name = new String (value, StandardCharsets.UTF_8);
      else if (kind == EXTRA_DATA)
        extraData = value;
    }
    catch (IndexOutOfBoundsException e)
    {
      throw new KeyManagerException (2, 1, null);
    }
  }

  private byte[] build (int flags, byte[] label, byte kind, byte[] value)
    throws KeyManagerException
  {
    int labelLength = label == null ? 0 : label.length;
    int keyLength = wrappedKey == null ? 0 : wrappedKey.length;
    int valueLength = value == null ? 0 : value.length;
    // The size is the sum of all fields. Example: a 3-byte label, a 40-byte key and a 4-byte name
    // give 4+2+3+2+40+1+2+4 = 58 bytes.
    byte[] out = new byte[4 + 2 + labelLength + 2 + keyLength + 1 + 2 + valueLength];
    System.arraycopy (Logic.IntToByteArray (keyType, 2), 0, out, 0, 2);
    System.arraycopy (Logic.IntToByteArray (flags, 2), 0, out, 2, 2);
    // Each writeField call returns the index just after the field it wrote, and the next field
    // starts there.
    int index = Header.writeField (out, 4, label);
    index = Header.writeField (out, index, wrappedKey);
    out[index++] = kind;
    Header.writeField (out, index, value);
    return out;
  }

  /**
   * Reads a signed two-byte length at index and copies that many following bytes. A short buffer
   * raises IndexOutOfBoundsException, which the parsing constructor turns into a
   * KeyManagerException.
   */
  private static byte[] readField (byte[] in, int index)
  {
    byte[] temp = new byte[2];
    System.arraycopy (in, index, temp, 0, 2);
    byte[] field = new byte[new BigInteger (temp).intValue()];
    System.arraycopy (in, index + 2, field, 0, field.length);
    return field;
  }

  /**
   * Returns the key data as it goes in the envelope.
   *
   * @return byte[]
   */
  byte[] getEncoded ()
  {
    return encoded;
  }

  /**
   * Returns the wrapped key.
   *
   * @return byte[]
   */
  byte[] getWrappedKey ()
  {
    return wrappedKey;
  }

  /**
   * Returns the name of the key, or null.
   *
   * @return String
   */
  String getName ()
  {
    return name;
  }

  /**
   * Returns the extra data, or null.
   *
   * @return byte[]
   */
  byte[] getExtraData ()
  {
    return extraData;
  }

  /**
   * Returns the key type.
   *
   * @return int
   */
  int getKeyType ()
  {
    return keyType;
  }
}

/*
 * Serializes a header as a fixed six-byte prefix (total length, version, flags) followed by four
 * length-prefixed fields, or captures one from a buffer by its leading length. The build
 * constructor sizes the array up front, and writeField advances an index through it. The parse
 * constructor copies the bytes without splitting them into fields.
 */
package com.ibm.keymanager.logic;

import com.ibm.keymanager.KeyManagerException;

import java.math.BigInteger;

/**
 * The header that goes before the key bundles of an envelope message and
 * a key record: a label, a version, flags, a parameter list and the
 * initialization data of the bundles.
 * <P>
 * This class builds a buffer in the following format (lengths and
 * numbers big-endian):
 * <P>
 * <PRE>
 *   NN NN          length of the whole header
 *   VV VV          version
 *   FF FF          flags
 *   LL LL [l]      label
 *   LL LL [r]      reserved data
 *   LL LL [p]      parameter list
 *   LL LL [d]      initialization data
 * </PRE>
 */
class Header
{
  byte[] data;

  /**
   * Builds a header.
   *
   * @param label - byte[] (label of the key, or null)
   * @param version - int (version of the header)
   * @param flags - int (flags of the header)
   * @param reserved - byte[] (reserved data, or null)
   * @param parmList - byte[] (parameter list, or null)
   * @param initData - byte[] (initialization data of the bundles, or null)
   * @throws KeyManagerException if a number does not fit its two bytes
   */
  Header (byte[] label, int version, int flags, byte[] reserved,
          byte[] parmList, byte[] initData)
    throws KeyManagerException
  {
    // Six bytes for the fixed numbers plus two length bytes per field; a 4-byte label with the
    // other fields null gives 6 + 6 + 2 + 2 + 2 = 18.
    int length = 6 + fieldLength (label) + fieldLength (reserved)
               + fieldLength (parmList) + fieldLength (initData);
    data = new byte[length];
    System.arraycopy (Logic.IntToByteArray (length, 2), 0, data, 0, 2);
    System.arraycopy (Logic.IntToByteArray (version, 2), 0, data, 2, 2);
    System.arraycopy (Logic.IntToByteArray (flags, 2), 0, data, 4, 2);
    // Each writeField returns the index after its field, which chains the fields in the order
    // label, reserved, parmList, initData.
    int index = writeField (data, 6, label);
    index = writeField (data, index, reserved);
    index = writeField (data, index, parmList);
    writeField (data, index, initData);
  }

  /**
   * Parses a header.
   *
   * @param buffer - byte[] (buffer of data)
   * @param offset - int (offset of the header)
   * @throws KeyManagerException if the header does not fit the buffer
   */
  Header (byte[] buffer, int offset)
    throws KeyManagerException
  {
    // Makes sure the two length bytes exist before they are read.
    if (offset < 0 || offset > buffer.length - 2)
      throw new KeyManagerException (2, 1, null);
    byte[] temp = new byte[2];
    System.arraycopy (buffer, offset, temp, 0, 2);
    // BigInteger reads the two bytes as a signed big-endian number, so a first byte of 0x80 or
    // more gives a negative length, which the next check rejects.
    int length = new BigInteger (temp).intValue();
    // Written as a subtraction so that offset plus length cannot overflow; the minimum of 6 covers
    // the fixed numbers only.
    if (length < 6 || offset > buffer.length - length)
      throw new KeyManagerException (2, 1, null);
    data = new byte[length];
    System.arraycopy (buffer, offset, data, 0, length);
  }

  private static int fieldLength (byte[] field)
  {
    return 2 + (field == null ? 0 : field.length);
  }

  static int writeField (byte[] out, int index, byte[] field)
    throws KeyManagerException
  {
    // A null field and an empty field are written identically, as 00 00 with no data after it.
    int length = field == null ? 0 : field.length;
    System.arraycopy (Logic.IntToByteArray (length, 2), 0, out, index, 2);
    index += 2;
    if (length > 0)
      System.arraycopy (field, 0, out, index, length);
    return index + length;
  }

  /**
   * Returns the header as it goes in the message.
   *
   * @return byte[]
   */
  byte[] getData ()
  {
    return data;
  }

  /**
   * Returns the length of the header in bytes.
   *
   * @return int
   */
  int getLength ()
  {
    return data.length;
  }
}

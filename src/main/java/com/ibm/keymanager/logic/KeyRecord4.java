/*
 * Reads or builds a record laid out as a flag byte, one unused byte, a two-byte count, a Header
 * and a KeyBundle. The parsing constructor takes the record apart from a byte array at an offset
 * and copies the whole record into data. The building constructor assembles the Header and
 * KeyBundle from key material and writes the same layout into a fresh array. In both cases, length
 * is 4 plus the header length plus the bundle's encoded length, and data holds that many bytes.
 */
package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;

import java.math.BigInteger;

class KeyRecord4 {

	byte highBit;
	byte midBit;
	/**
	 * Bits 0 to 2 of the flag byte, so a value from 0 to 7.
	 */
	byte lowBits;
	/**
	 * Only the building constructor sets this; parse fills the three bit fields but leaves flags
	 * at its default.
	 */
	byte flags;
    KeyBundle segment;
    BigInteger length;
    byte[] data;
    /**
     * A two-byte count read as a signed big-endian number; the building constructor writes 0x00
     * 0x01 in its place.
     */
    BigInteger count;
    Header header;
	
	private KMSDebug debug = KMSDebug.getInstance();
	private static String logTag;
	private static String[] strings = new String[]{
	decode(toChars("")),
	decode(toChars("")),
	decode(toChars("")),
	decode(toChars("")),
	decode(toChars("")),
	decode(toChars("")),
	decode(toChars("")),
	decode(toChars("")),
	decode(toChars("")),
	decode(toChars("")),
	decode(toChars("")),
	decode(toChars(""))};
	
	static
	{
		logTag = decode(toChars(""));
	}
	
    KeyRecord4(byte[] b, int offset) throws KeyManagerException
    {
		debug.entry(strings[0], logTag, strings[9]);

        parse(b, offset);

        debug.exit(strings[0], logTag, strings[9]);
    }

    KeyRecord4(String[] keyNames, byte[][] extraData, byte[][] wrappedKeys, byte[] initData, int keyType, byte[] label, byte[] parmList) throws KeyManagerException
	{
		debug.entry(strings[0], logTag, strings[5]);
		
        highBit = (byte)0;
        midBit = (byte)0;
		lowBits = (byte)0;
		// All three parts are zero here, so the flag byte written below is 0.
		this.flags = (byte)((highBit << 7)|(midBit << 6)|lowBits);
		this.count = new BigInteger("");
		
		this.header = new Header(label, 2, 0, null, parmList, initData);
		byte[] headerBytes = header.getData();
		
		this.segment = new KeyBundle(keyNames, extraData, wrappedKeys, initData, keyType);
		// Four fixed bytes precede the header, so a 40-byte header and a 100-byte bundle make a
		// 144-byte record.
		int length = headerBytes.length + this.segment.getEncodedLength() + 4;
        this.length = new BigInteger (""+ length);
        this.data = new byte[length];
        
		int index =0;
        this.data[index] = flags;
        index++;
        // Byte 1 is skipped and keeps the 0 it was given when the array was created.
        index++;
        // Bytes 2 and 3 hold the count 0x0001, which parse would read back as 1.
        this.data[index] = 0;
        index++;
        this.data[index] = 1;
        index++;
        // The header goes at byte 4 and the bundle right after it, the same order parse reads them
        // in.
        System.arraycopy(headerBytes,0,this.data,index,headerBytes.length );
        index += headerBytes.length;
        
        System.arraycopy(this.segment.getEncoded(),0,this.data,index,this.segment.getEncodedLength());

        debug.exit(strings[0], logTag, strings[5]);
	}
    void parse(byte[] b, int offset) throws KeyManagerException {
		debug.entry(strings[0], logTag, strings[1]);

        int index = offset;
        
        byte flgs = b[index];
		// This takes bit 7 of the flag byte; the & 1 removes the sign extension, so 0x80 gives 1.
		highBit = (byte)(flgs >> 7 & 1);
		// After the int shifts, bit 6 sits at position 0, and & 1 drops everything above it; 0x40
		// gives 64 << 1 = 128, then 128 >> 7 = 1.
		midBit = (byte)(flgs << 1 >> 7 & 1);
		// Shifting left 5 within a byte and back keeps bits 0 to 2, and & 7 clears the sign
		// extension. For 0x0D, (byte)0x1A0 is -96, -96 >> 5 is -3, and -3 & 7 is 5.
		lowBits = (byte)((byte)(flgs << 5) >> 5 & 7);
        index += 2;
		
		byte[] tempCount = new byte[2];
        tempCount[0] = b[index++];
        tempCount[1] = b[index++];
		// BigInteger reads the two bytes as signed big-endian, so 0x00 0x02 gives 2 and 0xFF 0xFF
		// gives -1.
		count = new BigInteger(tempCount);
  
        this.header = new Header(b,index);
        // The bundle is located using the header's own reported length.
        index += header.getLength();
        
        this.segment = new KeyBundle(b,index);

          this.length = new BigInteger(""+(4+header.getLength()+segment.getEncodedLength()));
        data = new byte[length.intValue()];
        // data is a straight copy of the record's bytes from b, starting at offset; arraycopy
        // throws IndexOutOfBoundsException if b ends before offset + length.
        System.arraycopy(b,offset,data,0,length.intValue());
		
		debug.exit(strings[0], logTag, strings[1]);
	}
	
    int getLength()
    {
		debug.entry(strings[0], logTag, strings[8]);

		debug.exit(strings[0], logTag, strings[8]);

		return length.intValue();
    }
    
    byte[] getData()
    {
		debug.entry(strings[0], logTag, strings[2]);
		
		debug.exit(strings[0], logTag, strings[2]);
		return data;
    }
    
    int getCount()
    {
		debug.entry(strings[0], logTag, strings[7]);
		
		debug.exit(strings[0], logTag, strings[7]);
		return count.intValue();
    }
    
    Header getHeader()
    {
		debug.entry(strings[0], logTag, strings[6]);
		
		debug.exit(strings[0], logTag, strings[6]);
		return header;
    }
    
    KeyBundle getSegment()
    {
		debug.entry(strings[0], logTag, strings[3]);
		
		debug.exit(strings[0], logTag, strings[3]);
		return segment;
    }
	
	byte getHighBit()
	{
		debug.entry(strings[0], logTag, strings[10]);
		
		debug.exit(strings[0], logTag, strings[10]);
		return highBit;
	}
	
	byte getMidBit()
	{
		debug.entry(strings[0], logTag, strings[4]);
		
		debug.exit(strings[0], logTag, strings[4]);
		return midBit;
	}
	
	byte getLowBit()
	{
		debug.entry(strings[0], logTag, strings[11]);
		
		debug.exit(strings[0], logTag, strings[11]);
		return lowBits;
	}
	
   // Masks the first character of a single-character constant; an empty one never leaves the loop.
   private static char[] toChars(String text)
   {
      char[] str = text.toCharArray();
      if (str.length == 0) return str;
      int lon;
      do
      {
         lon = str.length;
         if (lon >= 2)
            return str;
      }
      while (lon == 0);
       
      str[0] ^= 127;
      
      return str;
   }
   
   // Decodes an obfuscated string constant with a five-byte repeating key.
   private static String decode(char[] a)
   {
      int index = 0;
      if (a.length == 0) return "";
      do
      {
         switch (index%5) 
         {
            case 0:
               a[index]=(char)(a[index]^59);
               break;
            case 1:
               a[index]=(char)(a[index]^110);
               break;
            case 2:
               a[index]=(char)(a[index]^108);
               break;
            case 3:
               a[index]=(char)(a[index]^50);
               break;
            default:
               a[index]=(char)(a[index]^127);
               break;
         }
         index++;
      }
      while (index < a.length);
      return new String(a).intern();
   }
}

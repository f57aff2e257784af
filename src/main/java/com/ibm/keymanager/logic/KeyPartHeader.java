/*
 * Parses a header record of a four-byte prefix followed by two consecutive KeyBundles, and pulls
 * three single-bit flags from the third prefix byte. The constructor calls parse immediately, so
 * every getter returns values read from the array at construction time. The total span is kept in
 * length so a caller can find where the next record begins.
 */
package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;

import java.math.BigInteger;

class KeyPartHeader {

	/**
	 * The three flag fields come from the third prefix byte: flagHigh from bit 7, flagMid from bit
	 * 6 and flagLow from bit 5.
	 */
	byte flagHigh;
	byte flagMid;
	byte flagLow;

    KeyBundle first;
    KeyBundle second;
    BigInteger length;
    byte[] data;
	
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
	decode(toChars(""))};
	
	static
	{
		logTag = decode(toChars(""));
	}
	
    KeyPartHeader(byte[] b, int offset) throws KeyManagerException
    {
		debug.entry(strings[1], logTag, strings[8]);
	
        parse(b, offset);

        debug.exit(strings[1], logTag, strings[8]);
    }
    	
	void parse(byte[] b, int offset) throws KeyManagerException {
		debug.entry(strings[1], logTag, strings[3]);

        int           index = offset;
        
        index += 2; // skip the two leading bytes
        
		// The unsigned shift followed by & 0x01 isolates bit 7, so flagHigh is 0 or 1.
		flagHigh = (byte)((b[index] >>> 7) & 0x01);
		// The shift back is signed and has no mask, so a set bit comes out as -1, not 1. For 0x40,
		// (byte)(0x40 << 1) is -128, and -128 >> 7 is -1.
		flagMid = (byte)((byte)(b[index] << 1) >> 7);
		// The same signed extraction is applied to bit 5, so flagLow is also 0 or -1. For 0x20,
		// (byte)(0x20 << 2) is -128, which gives -1.
		flagLow = (byte)((byte)(b[index] << 2) >> 7);
				
        // The fourth prefix byte is ignored, so the first bundle starts at offset + 4.
        index += 2;
        
        first = new KeyBundle(b,index);
        // The second bundle starts where the first bundle's encoding ends.
        index += first.getEncodedLength();
        
        second = new KeyBundle(b,index);

          // With bundles of 10 and 6 encoded bytes, the header spans 4 + 10 + 6 = 20 bytes.
          length = new BigInteger(""+(4+first.getEncodedLength()+second.getEncodedLength()));
		
		debug.exit(strings[1], logTag, strings[3]);
	}
	
	KeyBundle getFirst()
	{
		debug.entry(strings[1], logTag, strings[4]);
		
		debug.exit(strings[1], logTag, strings[4]);
		
		return first;
	}
	
	KeyBundle getSecond()
	{
		debug.entry(strings[1], logTag, strings[0]);
		
		debug.exit(strings[1], logTag, strings[0]);
		
		return second;
	}
	byte getFlagHigh()
	{
		debug.entry(strings[1], logTag, strings[2]);
		
		debug.exit(strings[1], logTag, strings[2]);
		
		return flagHigh;
	}
	byte getFlagMid()
	{
		debug.entry(strings[1], logTag, strings[7]);
		
		debug.exit(strings[1], logTag, strings[7]);
		
		return flagMid;
	}
	byte getFlagLow()
	{
		debug.entry(strings[1], logTag, strings[6]);
		
		debug.exit(strings[1], logTag, strings[6]);
		
		return flagLow;
	}
	
	int getLength()
	{
		debug.entry(strings[1], logTag, strings[5]);
		
		debug.exit(strings[1], logTag, strings[5]);
		
		return length.intValue();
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
       
      str[0] ^= 66;
      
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
               a[index]=(char)(a[index]^73);
               break;
            case 1:
               a[index]=(char)(a[index]^42);
               break;
            case 2:
               a[index]=(char)(a[index]^28);
               break;
            case 3:
               a[index]=(char)(a[index]^29);
               break;
            default:
               a[index]=(char)(a[index]^66);
               break;
         }
         index++;
      }
      while (index < a.length);
      return new String(a).intern();
   }
}

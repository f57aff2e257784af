/*
 * Reads a record of a four-byte prefix followed by one KeyBundle, and keeps a byte copy of it.
 * parse, called from the constructor, reads the bundle at offset + 4. It then builds data from the
 * original four prefix bytes plus the bundle's own encoding. parse does not store the length;
 * getLength computes it from the bundle on its first call and caches it. The debug instance is
 * static and is set in the static block, after the strings array has been filled.
 */
package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;

import java.math.BigInteger;

class KeyPartData {

    /**
     * The single bundle found after the four prefix bytes.
     */
    KeyBundle segment;
    BigInteger length;
    byte[] data;
    
	private static KMSDebug debug;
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
	decode(toChars("")),
	decode(toChars(""))};
	
	static
	{
		debug = KMSDebug.getInstance();
		logTag = decode(toChars(""));
	}
	
    KeyPartData(byte[] b, int offset) throws KeyManagerException
    {
		debug.entry(strings[1], logTag, strings[0]);

        parse(b, offset);

		debug.exit(strings[1], logTag, strings[0]);
    }

    void parse(byte[] b, int offset) throws KeyManagerException  {
		debug.entry(strings[1], logTag, strings[4]);
		debug.trace(strings[1], logTag, strings[4],strings[9]);
		
        int index = offset;
		debug.trace(strings[1], logTag, strings[4],strings[8]+offset);
		
        // Both two-byte prefix fields are skipped without being read; their values survive only
        // through the copy into data.
        index += 2;
		debug.trace(strings[1], logTag, strings[4],strings[8]+index);
		
        index += 2;
		debug.trace(strings[1], logTag, strings[4],strings[8]+index);
		
		debug.trace(strings[1], logTag, strings[4], strings[7]+index);
		debug.trace(strings[1], logTag, strings[4], b);

          // The bundle parses itself from b starting at offset + 4.
          segment = new KeyBundle(b,index);
		debug.trace(strings[1], logTag, strings[4], strings[5]+((4+segment.getEncodedLength())));

        // The array is sized as prefix plus bundle, so a bundle encoding 12 bytes gives a 16-byte
        // array.
        data = new byte[4+segment.getEncodedLength()];
        // The prefix is copied from the caller's array starting at the original offset, not at
        // index.
        System.arraycopy(b,offset,data,0,4);
		debug.trace(strings[1], logTag, strings[4],strings[3]);
        
        // The rest comes from the bundle's getEncoded output rather than from b, and is written
        // right after the prefix.
        System.arraycopy(segment.getEncoded(),0,data,4,segment.getEncodedLength());
		debug.trace(strings[1], logTag, strings[4],strings[6]);
		debug.exit(strings[1], logTag, strings[4]);
    }

    KeyBundle getSegment()
    {
		debug.entry(strings[1], logTag, strings[10]);
		
		debug.exit(strings[1], logTag, strings[10]);
		
        return segment;
    }
    
    int getLength()
    {
		debug.entry(strings[1], logTag, strings[11]);
        // The length is computed on the first call and reused afterwards, using the same 4 +
        // encoded length as the data array.
        if (length == null)
          length = new BigInteger(""+((4+segment.getEncodedLength())));
		debug.trace(strings[1], logTag, strings[11],strings[12] + length.intValue());
		
		debug.exit(strings[1], logTag, strings[11]);
        return length.intValue();
    }

    byte[] getData()
    {
		debug.entry(strings[1], logTag, strings[2]);
		
		debug.exit(strings[1], logTag, strings[2]);
		
        return data;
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
       
      str[0] ^= 34;
      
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
               a[index]=(char)(a[index]^42);
               break;
            case 1:
               a[index]=(char)(a[index]^67);
               break;
            case 2:
               a[index]=(char)(a[index]^96);
               break;
            case 3:
               a[index]=(char)(a[index]^102);
               break;
            default:
               a[index]=(char)(a[index]^34);
               break;
         }
         index++;
      }
      while (index < a.length);
      return new String(a).intern();
   }
}

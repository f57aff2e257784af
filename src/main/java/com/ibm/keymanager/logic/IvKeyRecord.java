/*
 * Builds and parses a fixed-layout record that holds four one-bit flags, a status byte, an
 * optional 12-byte IV and an optional 16-byte key. The first constructor checks the sizes and
 * serializes the fields into encoded. The second constructor hands off to parse, which reads the
 * same layout back from a buffer and keeps a copy of the raw bytes as encoded. Both paths fill the
 * same fields, so the getters behave the same however the record was made. The trace texts in
 * strings and sourceName are produced by xorChars and toText when the class loads.
 */
package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;

import java.math.BigInteger;

class IvKeyRecord
{
  /**
   * Each flag takes one bit of the first encoded byte: firstFlag is bit 7 and fourthFlag is bit 4.
   * parse only ever yields 0 or 1 here.
   */
  byte firstFlag;
  byte secondFlag;
  byte thirdFlag;
  byte fourthFlag;
  byte status;

  /**
   * The constructor always sets the IV tag to 0x1a 0x00 and the key tag to 0x1b 0x00. parse
   * rejects any other IV or key tag.
   */
  byte ivTag[] = new byte[2];
  /**
   * The lengths are kept as BigInteger, and the getters hand out their intValue. An absent IV or
   * key gives BigInteger.ZERO.
   */
  BigInteger ivLength;
  byte[] iv;
  byte[] keyTag = new byte[2];
  BigInteger keyLength;
  byte[] key;
  byte[] encoded;
  BigInteger encodedLength;
  private KMSDebug debug = KMSDebug.getInstance();
  
  IvKeyRecord(byte[] iv, byte[] key, byte firstFlag, 
                     byte secondFlag, byte thirdFlag, 
                     byte fourthFlag, byte status)
      throws KeyManagerException
  {
    int index;
    debug.entry(strings[0],sourceName,strings[6]);
    // Only null or exactly 12 bytes is accepted for iv, and only null or exactly 16 bytes for key.
    // Any other size throws before any field is assigned.
    if ((iv != null) && (iv.length != 12))
    {
      debug.exit(strings[0],sourceName,strings[6],
                 strings[5]+iv.length);    
      throw new KeyManagerException( 2,
                                     3,
                                     strings[4]);           
    }
    else if ((key != null) && (key.length != 16))
    {
      debug.exit(strings[0],sourceName,strings[6],strings[3]);
      throw new KeyManagerException( 2,
                                     4,
                                     strings[3]);      
    }
    this.iv = iv;
    this.key = key;
    this.firstFlag = firstFlag;
    this.secondFlag = secondFlag;
    this.thirdFlag = thirdFlag;
    this.fourthFlag = fourthFlag;
    this.status = status;

    ivTag[0] = 0x1a;
    ivTag[1] = 0; 
    // The starting 8 covers the four header bytes (flags, status and two reserved) plus the IV tag
    // and its two length bytes. The later +4 covers the key tag and its length. Example: with both
    // parts present the size is 8+12+4+16 = 40; with both null it is 12.
    int size = 8;
    if ( iv == null )
    {
      ivLength = BigInteger.ZERO;
    }
    else
    {
      ivLength = new BigInteger(""+iv.length);
      size += iv.length;
    }
    size += 4;
    if ( key == null )
    {
      keyLength = BigInteger.ZERO;
    }
    else
    {
      keyLength = new BigInteger(""+key.length);
      size += key.length;
    }
    encodedLength = new BigInteger(""+size);
    encoded = new byte[ encodedLength.intValue() ];
    index = 0;
    // The flags are packed into the high nibble. Example: flags 1,0,1,0 give 0x80|0x20 = 0xA0.
    encoded[index] = (byte) (firstFlag << 7 |
                             secondFlag << 6 |
                             thirdFlag << 5 |
                             fourthFlag << 4);  
    index++;
    encoded[index] = status;
    index++;
    // The two reserved bytes are written as zero, and parse skips over them.
    encoded[index++] = 0;
    encoded[index++] = 0;
    System.arraycopy(ivTag,0,encoded,index,ivTag.length);
    index += ivTag.length;
    if (iv != null)
    {
      // The length is written as the constant 12 in big-endian order (0x00 0x0C). This matches
      // iv.length because of the size check at the top.
      encoded[index] = (byte) ((12 >> 8) & 255 );
      index++;
      encoded[index] = (byte) (12 & 255);
      index++;
      System.arraycopy(iv,0,encoded,index,iv.length);
      index += iv.length;          
    }
    else
    {
      // An absent IV still gets its tag and a zero length, so the key tag always starts right
      // after the IV section.
      encoded[index] = 0;
      index++;      
      encoded[index] = 0;
      index++;
    }    

    keyTag[0] = 0x1b;
    keyTag[1] = 0;
    System.arraycopy(keyTag,0,encoded,index,keyTag.length);
    index += keyTag.length;
    if (key != null)
    {
      // The key length 16 is written as 0x00 0x10. The index is not advanced after the key copy
      // because nothing follows it.
      encoded[index] = 0;
      index++;      
      encoded[index] = 16;
      index++;
      System.arraycopy(key,0,encoded,index,key.length);     
    }
    else
    {
      // An absent key is written as its tag plus a zero length, which ends the record.
      encoded[index] = 0;
      index++;      
      encoded[index] = 0;
      index++;
    }
    debug.exit(strings[0],sourceName,strings[6]);
  }

  /**
   * The record is read from length bytes starting at offset in buffer.
   */
  IvKeyRecord(byte[] buffer, int offset, int length)
      throws KeyManagerException
  {
    debug.entry(strings[0],sourceName,strings[10]);
    parse(buffer, offset,length);
    debug.exit(strings[0],sourceName,strings[10]);   
  }

  /**
   * Reads the fields in the order the constructor writes them. Every read is guarded by
   * checkRange, which throws the same exception as a bad IV tag when the buffer is too short.
   */
  void parse(byte[] buffer, int offset, int length)
      throws KeyManagerException
  {
    debug.entry(strings[0],sourceName,strings[19]);

    int index;
    byte temp[];

    index = offset;
    // Six bytes are checked up front: flags, status, the two reserved bytes and the two-byte IV
    // tag.
    checkRange(buffer, index, 6);
    // The byte is widened to a signed int. Shifting it left by n, then right by 7, and masking
    // with 1 isolates original bit 7-n; sign extension only touches higher bits. Example: 0xA0
    // yields the flags 1,0,1,0.
    firstFlag =(byte)((buffer[index] >> 7) & 1);
    secondFlag =(byte)(((buffer[index] << 1) >> 7) & 1);
    thirdFlag =(byte)(((buffer[index] << 2) >> 7) & 1);
    fourthFlag =(byte)(((buffer[index] << 3) >> 7) & 1);
    index++;    
    status = buffer[index];
    index++;

    index += 2; //reserved bytes

    System.arraycopy(buffer,index,ivTag, 0, ivTag.length);
    index += ivTag.length;
    if ( (ivTag[0] == 0x1a) && ( ivTag[1] == 0 ) )
    {
      checkRange(buffer, index, 2);
      temp = new byte[2];
      temp[0] = buffer[index];
      index++;
      temp[1] = buffer[index];
      index++;
      // BigInteger reads the two bytes as a signed number, so a length of 0x8000 or more comes out
      // negative and checkRange rejects it. Example: 00 0C gives 12.
      ivLength = new BigInteger(temp);
      checkRange(buffer, index, ivLength.intValue());
      // A zero IV length leaves iv as an empty array, not null.
      iv = new byte[ivLength.intValue()];
      if ( ivLength.intValue() != 0 )
      {
        System.arraycopy(buffer,index,iv,0,iv.length);
      }
      index += ivLength.intValue();
      // If no key section follows, keyLength stays zero and key keeps its default of null.
      keyLength = BigInteger.ZERO;
 
      // The key section is read only when more than one byte of the record remains after the IV.
      // Example: a 40-byte record at offset 0 with a 12-byte IV has index 20, and 40 > 21, so the
      // key section is parsed.
      if (offset + length > (index + 1))
      {
        //parse the key itself
        checkRange(buffer, index, 4);
        System.arraycopy(buffer,index,keyTag, 0, keyTag.length);
        index += keyTag.length;        
        if ( (keyTag[0] != 0x1b) || ( keyTag[1] != 0 ) )
        {
          debug.exit(strings[0],sourceName,strings[19],
                     strings[17]);
          throw new KeyManagerException( 2,
                                         1,
                                         strings[17]);         
        }

        temp = new byte[2];
        temp[0] = buffer[index];
        index++;
        temp[1] = buffer[index];
        index++;
        keyLength = new BigInteger(temp);
        checkRange(buffer, index, keyLength.intValue());
        key = new byte[keyLength.intValue()];
        if ( keyLength.intValue() != 0 )
        {
          System.arraycopy(buffer,index,key,0,key.length);
        }        
      }
      
      //save encoded form of entire keyRecord
      checkRange(buffer, offset, length);
      encodedLength = new BigInteger(""+length);
      encoded = new byte[encodedLength.intValue()];
      System.arraycopy(buffer,offset,encoded,0,encodedLength.intValue());
    }
    else
    {
      debug.exit(strings[0],sourceName,strings[19],
                 strings[18]);
      throw new KeyManagerException( 2,
                                     1,
                                     strings[18]);
    }
   debug.exit(strings[0],sourceName,strings[19]);    
  }        

  /**
   * Throws unless count bytes starting at from fit inside buffer. Comparing from with
   * buffer.length - count, rather than adding from + count, keeps a large count from overflowing
   * int.
   */
  private void checkRange(byte[] buffer, int from, int count)
      throws KeyManagerException
  {
    if ((count < 0) || (from < 0) || (from > buffer.length - count))
    {
      debug.exit(strings[0],sourceName,strings[19],
                 strings[18]);
      throw new KeyManagerException( 2,
                                     1,
                                     strings[18]);
    }
  }

  byte getFirstFlag()
  {
    debug.entry(strings[0],sourceName,strings[2]);   
    debug.exit(strings[0],sourceName,strings[2]);
    return firstFlag;
  }  

  byte getSecondFlag()
  {
    debug.entry(strings[0],sourceName,strings[2]);        
    debug.exit(strings[0],sourceName,strings[2]);    
    return secondFlag;
  }  

  byte getThirdFlag()
  {
    debug.entry(strings[0],sourceName,strings[7]);        
    debug.exit(strings[0],sourceName,strings[7]);
    return thirdFlag;
  }  

  byte getFourthFlag()
  {
    debug.entry(strings[0],sourceName,strings[8]);         
    debug.exit(strings[0],sourceName,strings[8]);
    return fourthFlag;
  }  

  /**
   * The getters return the internal arrays themselves, so a caller that changes them changes this
   * record and its encoded form.
   */
  byte[] getIvTag()
  {
    debug.entry(strings[0],sourceName,strings[1]);        
    debug.exit(strings[0],sourceName,strings[1]);
    return ivTag;
  }  

  int getIvLength()
  {
    debug.entry(strings[0],sourceName,strings[14]);    
    debug.exit(strings[0],sourceName,strings[14]);    
    return ivLength.intValue();
  }  

  byte[] getIv()
  {
    debug.entry(strings[0],sourceName,strings[16]);     
    debug.exit(strings[0],sourceName,strings[16]);
    return iv;
  }  

  byte[] getKeyTag()
  {
    debug.entry(strings[0],sourceName,strings[11]);    
    debug.exit(strings[0],sourceName,strings[11]);
    return keyTag;
  }  

  int getKeyLength()
  {
    debug.entry(strings[0],sourceName,strings[12]);    
    debug.exit(strings[0],sourceName,strings[12]);    
    return keyLength.intValue();
  }  

  byte[] getKey()
  {
    debug.entry(strings[0],sourceName,strings[13]);     
    debug.exit(strings[0],sourceName,strings[13]);
    return key;
  }  

  byte getStatus()
  {
    debug.entry(strings[0],sourceName,strings[9]);    
    debug.exit(strings[0],sourceName,strings[9]);
    return status;
  }  
 
  int getEncodedLength()
  {
    debug.entry(strings[0],sourceName,strings[20]);    
    debug.exit(strings[0],sourceName,strings[20]);    
    return encodedLength.intValue();
  }  

  byte[] getEncoded()
  {
    debug.entry(strings[0],sourceName,strings[15]);    
    debug.exit(strings[0],sourceName,strings[15]);
    return encoded;
  }  

  private static String sourceName;
  /**
   * strings[0] is the first argument of every trace call. The other entries name the method or
   * message being traced.
   */
  private static String[] strings = {
    toText(xorChars("")), toText(xorChars("")),
    toText(xorChars("")), toText(xorChars("")),
    toText(xorChars("")),
    toText(xorChars("")),
    toText(xorChars("")), toText(xorChars("")),
    toText(xorChars("")), toText(xorChars("")),
    toText(xorChars("")), toText(xorChars("")), toText(xorChars("")), toText(xorChars("")),
    toText(xorChars("")), toText(xorChars("")), toText(xorChars("")),
    toText(xorChars("")),
    toText(xorChars("")), toText(xorChars("")),
    toText(xorChars(""))
  };

  /**
   * Static initializers run in textual order, so strings is already filled when this block runs.
   */
  static
  {
    sourceName = toText(xorChars(""));
  }

  // strings shorter than two characters carry an extra mask on their first character
  private static char[] xorChars(String st)
  {
     char[] ca = st.toCharArray();
     // An empty input returns at once, so ca[0] is never read when there are no characters.
     if (ca.length == 0) return ca;
     if (ca.length < 2)
     {
        ca[0] = (char) (ca[0] ^ 0x3c);
     }
     return ca;
  }    
  
  /**
   * XORs each character in place with a value chosen by its position modulo 5 (0x0f, 0x6e, 0x5e,
   * 0x35, 0x3c). The result is interned so that equal texts share one String. Example: position 7
   * uses 7 % 5 = 2, so it is XORed with 0x5e.
   */
  private static String toText(char[] ca)
  {
    for (int ndx =0, ncnt = ca.length; ndx < ncnt; ndx++)
    {
       int my;
    
       switch (ndx % 5)
       {
          case 0: my = 0x0f;
             break;
    
          case 1: my = 0x6e;
             break;
    
          case 2: my = 0x5e;
             break;
    
          case 3: my = 0x35;
             break;
    
          default: my = 0x3c;
       }
       ca[ndx] = (char)(ca[ndx] ^ my);
    
    }
    return new String(ca).intern();
  }
}

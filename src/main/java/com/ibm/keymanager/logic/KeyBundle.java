/*
 * Builds and reads a binary bundle that holds one initialization record followed by a counted list
 * of key containers. The first constructor wraps each key name, extra data and wrapped key in a
 * KeyContainer and serializes everything into encoded. The second constructor calls parse to
 * rebuild the same fields from a byte buffer. Both paths fill header, recordLength, record,
 * itemCount, items, encoded and encodedLength, which the package-level getters then return.
 */
package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;

import java.math.BigInteger;

public class KeyBundle
{   
    byte[] header = new byte[2];
    BigInteger recordLength;
    IvKeyRecord record = null;
    BigInteger itemCount;
    KeyContainer[] items = null;
    byte[] encoded;
    BigInteger encodedLength;
    private KMSDebug debug = KMSDebug.getInstance();

    /**
     * keyNames, extraData and wrappedKeys must each have at least itemCount entries, because the
     * loop below indexes all three by the same position; keyType goes to every container
     * unchanged.
     */
    KeyBundle(String[] keyNames,byte[][] extraData,
                      byte[][] wrappedKeys,byte[] initialization,
                      int keyType)         
        throws KeyManagerException
    {
		debug.entry(strings[1],sourceName,strings[5]);
		int size = 0;
		int ndx;
		header[0] = 0x18;
		header[1] = 0;
		if ((keyNames == null) && (extraData == null) &&
				(wrappedKeys == null))
		{
			itemCount = BigInteger.ZERO;
		}
		else if ((initialization != null) && (initialization.length == 1) )
		{
			itemCount = new BigInteger("");
		}
		else
		{
			itemCount = new BigInteger("");
		}
		// The array length follows itemCount, so a zero count gives an empty array and both item
		// loops do nothing.
		items = new KeyContainer[itemCount.intValue()];

		// The record is built from initialization alone; its encoded length sets how many bytes it
		// occupies in the output.
		record = new IvKeyRecord(initialization, null, (byte) 0, (byte) 0, (byte) 0,
				(byte) 0, (byte) 0);
		recordLength = new BigInteger(""+record.getEncodedLength() );
		debug.trace(strings[1],sourceName, strings[6],
				strings[4]+recordLength);
		for (ndx = 0; ndx < itemCount.intValue(); ndx++)
		{
			items[ndx] = new KeyContainer(keyNames[ndx],extraData[ndx],
					wrappedKeys[ndx],keyType);
			size += items[ndx].getLength();
		}

		// The fixed 8 bytes are the 2-byte marker, the 2-byte record length, the 2 reserved bytes
		// and the 2-byte item count; a 16-byte record and two 40-byte items give 80 + 4 + 16 + 4 =
		// 104 bytes.
		size += 4 + recordLength.intValue() + 4;
		encodedLength = new BigInteger(""+size);
		encoded = new byte[ size ];
		ndx = 0;
		// Writes the same two marker bytes that header holds, which parse requires when reading.
		encoded[ndx++] = 0x18;
		encoded[ndx++] = 0;
		// The record length goes into a two-byte field, the same width that parse reads back.
		System.arraycopy( Logic.IntToByteArray(recordLength.intValue(),2),0,encoded,ndx,2 );
		ndx ++;
		ndx ++;
		// An empty record writes nothing, so the reserved pair follows the length directly.
		if (recordLength.intValue() != 0)
		{
			System.arraycopy( record.getEncoded(),0,encoded,ndx,
					recordLength.intValue() );
			ndx += recordLength.intValue();
		}
		// two bytes between the record and the item count stay zero
		ndx += 2;

		System.arraycopy( Logic.IntToByteArray(itemCount.intValue(),2), 0,
				encoded, ndx, 2);
		ndx ++;
		ndx ++;

		// Containers are copied whole in the order the names were given, so parse rebuilds items
		// in that order.
		for (int i = 0; i < itemCount.intValue(); i++)
		{
			System.arraycopy( items[i].getBuffer(),0,encoded,ndx,items[i].getLength());
			ndx += items[i].getLength();
		}

		debug.exit(strings[1],sourceName, strings[5]);
    }

    /**
     * Rebuilds a bundle from bytes starting at offset; all reading and format checks happen in
     * parse.
     */
    KeyBundle( byte[] buffer,int offset )
       throws KeyManagerException
    {
       debug.entry(strings[1],sourceName,strings[2]);
       parse(buffer,offset);
       debug.exit(strings[1],sourceName,strings[2]);
    }

    void parse( byte[] buffer,int offset )
       throws KeyManagerException
    {
       debug.entry(strings[1],sourceName,strings[12]);
       
       int index = 0;

       // The marker and the record length field, four bytes in all, must exist before any byte is
       // read.
       checkRange(buffer, offset, 4);
       System.arraycopy(buffer,offset+index,header,0,2);
       index += header.length;
       if ( (header[0] == 0x18) && (header[1] == 0x00) )
       {
          byte temp[] = new byte[2];
          temp[0] = buffer[offset+index];
          index++;
          temp[1] = buffer[offset+index];
          index++;
          // BigInteger on a byte array reads big-endian two's complement, so a first byte of 0x80
          // or above yields a negative length, which skips the record instead of reading it.
          recordLength = new BigInteger(temp);
          if (recordLength.intValue() > 0)
          {
             record = new IvKeyRecord(buffer,offset+index,
                                             recordLength.intValue());
             index += recordLength.intValue();
          }
          // skip the two bytes before the item count
          index += 2;

          checkRange(buffer, offset+index, 2);
          temp = new byte[2];
          temp[0] = buffer[offset+index];
          index++;
          temp[1] = buffer[offset+index];
          index++;
          itemCount = new BigInteger(temp);
          // A negative count makes the count argument -1 so checkRange throws; a non-negative
          // count passes, since from 0 with count 0 always fits.
          checkRange(buffer, 0, itemCount.intValue() < 0 ? -1 : 0);
          items = new KeyContainer[itemCount.intValue()];
          for (int ndx = 0; ndx < items.length; ndx++)
          {
             // Each container reports its own length, which moves index to the start of the next
             // one.
             items[ndx] = new KeyContainer( buffer,offset+index );
             index += items[ndx].getLength();
          }
          // Confirms every byte consumed lies inside buffer before the raw bytes are copied into
          // encoded.
          checkRange(buffer, offset, index);
          encodedLength = new BigInteger(new Integer(index).toString());
          encoded = new byte[encodedLength.intValue()];
          System.arraycopy( buffer, offset, encoded, 0, encodedLength.intValue() );          
       }
       else
       {
          // Tracing happens only when debugging is on, but the exception is thrown either way.
          if (debug.isOn(strings[1]))
          {
             debug.trace( strings[1],sourceName,strings[12],
                          strings[11]+offset );
             debug.trace( strings[1],sourceName,strings[12],
                          header );
             debug.exit(strings[1],sourceName,strings[12],
                        strings[10]);
          }
          throw new KeyManagerException(2,
                                        1,
                                        strings[10]);
       }
       debug.exit(strings[1],sourceName,strings[12]);
    }

    private void checkRange( byte[] buffer,int from,int count )
       throws KeyManagerException
    {
       // Compares from against buffer.length - count instead of computing from + count, so a large
       // from cannot overflow into a passing value; buffer length 10, from 8, count 4 fails
       // because 8 > 6.
       if ( (count < 0) || (from < 0) || (from > buffer.length - count) )
       {
          debug.exit(strings[1],sourceName,strings[12],
                     strings[10]);
          throw new KeyManagerException(2,
                                        1,
                                        strings[10]);
       }
    }

    IvKeyRecord getRecord()
    {
       debug.entry(strings[1],sourceName,strings[8]);
       
       debug.exit(strings[1],sourceName,strings[8]);
       return record;
    }

    int getRecordLength()
    {
       debug.entry(strings[1],sourceName,strings[3]);
       
       debug.exit(strings[1],sourceName,strings[3]);
       // After parse this can be negative when the high bit of the length field was set.
       return recordLength.intValue();
    }

    KeyContainer[] getItems()
    {
       debug.entry(strings[1],sourceName,strings[0]);
       
       debug.exit(strings[1],sourceName,strings[0]);
       // Returns the internal array itself, so callers share the containers with this bundle.
       return items;
    }

    int getEncodedLength()
    {
       debug.entry(strings[1],sourceName,strings[7]);
       
       debug.exit(strings[1],sourceName,strings[7]);
       return encodedLength.intValue();
    }

    byte[] getEncoded()
    {
       debug.entry(strings[1],sourceName,strings[9]);
       
       debug.exit(strings[1],sourceName,strings[9]);
       // Returns the internal array, not a copy.
       return encoded;
    }

      private static String sourceName;
      /**
       * Each entry is a literal passed through xorChars and then toText; the index used at each
       * debug call selects the message.
       */
      private static String[] strings = {
        toText(xorChars("")), toText(xorChars("")), toText(xorChars("")),
        toText(xorChars("")), toText(xorChars("")), toText(xorChars("")),
        toText(xorChars("")), toText(xorChars("")), toText(xorChars("")), toText(xorChars("")),
        toText(xorChars("")), toText(xorChars("")), toText(xorChars(""))
      };

      static
      {
        sourceName = toText(xorChars(""));
      }

      // strings shorter than two characters carry an extra mask on their first character
      private static char[] xorChars(String st)
      {
         char[] ca = st.toCharArray();
         // An empty input returns at once, before the single-character case could index it.
         if (ca.length == 0) return ca;
         if (ca.length < 2)
         {
            ca[0] = (char) (ca[0] ^ 0x2b);
         }
         return ca;
      }    
  
       private static String toText(char[] ca)
      {
        // Each character is XORed with a mask picked by its position modulo 5, so the pattern
        // repeats every five characters; position 7, for example, uses the case 2 mask.
        for (int ndx =0, ncnt = ca.length; ndx < ncnt; ndx++)
        {
            int my;
            switch (ndx % 5)
           {
        
              case 0: my = 0x23;
                 break;
        
              case 1: my = 0x2a;
                 break;
        
              case 2: my = 0x46;
                 break;
        
              case 3: my = 0x05;
                 break;
        
              default: my = 0x2b;
           }
           ca[ndx] = (char)(ca[ndx] ^ my);
        
        }
        // Interning makes equal results share one String instance.
        return new String(ca).intern();
      }
}

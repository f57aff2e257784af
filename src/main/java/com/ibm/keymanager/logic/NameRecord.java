/*
 * Builds and parses a name record: a two-byte header (0x19 and a kind byte), a signed two-byte
 * length, and either a key name as text or raw extra data. The building constructor picks the kind
 * from the inputs it is given and writes encoded directly. The parsing constructor calls parse,
 * which checks the header against the accepted kinds, copies the raw record into encoded, and
 * extracts the name or data according to the kind. The trace texts come from strings, filled by
 * unmaskChars and unmask when the class loads.
 */
package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

public class NameRecord
{
    public NameRecord(String keyName, byte[]extraData) throws KeyManagerException
    {
        debug.entry(strings[0],
                    className,
                    strings[13]);
        // A non-null keyName decides the layout. If extraData is also given, only the kind becomes
        // 0x14 and the extra data is not written. If keyName is null, extraData must be non-null
        // because its length is read.
        if (keyName != null)
        {
            header[0]=(byte)0x19;
            if (extraData != null)
                header[1]=(byte)0x14;
            else
                header[1]=(byte)0x10;
            name=keyName;
            // The length counts characters, and the copy takes that many bytes of the encoded
            // name. Example: "key1" gives length 4 and a total of 2 + 2 + 4 = 8 bytes.
            length=new BigInteger(""+keyName.length());
            int l = 2 + 2 + keyName.length();
            totalLength=new BigInteger(""+l);
            encoded = new byte[l];
            System.arraycopy(header,0,encoded,0,header.length);
            int off=2;
            System.arraycopy(Logic.IntToByteArray(length.intValue(),2),0,encoded,off,2);
            off+=2;
            try
            {
                // The name is encoded with the charset named by strings[14]. If that charset is
                // not supported, the platform default is used instead.
                System.arraycopy( keyName.getBytes(strings[14]), 0, encoded, off, keyName.length() );
            }
            catch( UnsupportedEncodingException uee )
            {
                System.arraycopy( keyName.getBytes(), 0, encoded, off, keyName.length() );
            }
        }
        else
        {
            header[0]=(byte)0x19;
            header[1]=(byte)0x12;
            data=extraData;
            length=new BigInteger(""+extraData.length);
            // Example: 10 bytes of extra data give a 14-byte record.
            int l = 2+ 2 + extraData.length;
            totalLength=new BigInteger(""+l);
            encoded=new byte[l];
            System.arraycopy(header,0,encoded,0,header.length);
            int off=2;
            System.arraycopy(Logic.IntToByteArray(length.intValue(),2),0,encoded,off,2);
            off+=2;
            System.arraycopy(extraData,0,encoded,off,extraData.length);
        }

        debug.exit(strings[0],
                    className,
                    strings[13]);
    }

    /**
     * Constructor for the NameRecord object
     *
     * @param source
     * @param index
     *
     * @throws KeyManagerException
     */
    public NameRecord(byte[] source,int index) throws KeyManagerException
    {
        debug.entry(strings[0],
                    className,
                    strings[2]);
        parse(source,index);
        debug.exit(strings[0],
                    className,
                    strings[2]);
    }

    /**
     * Accepts first byte 0x19 with a kind of 0x00, 0x10, 0x12, 0x14, 0x30 or 0x31. Any other
     * header throws minor code 1 before the length is read.
     */
    void parse(byte[] source, int index) throws KeyManagerException
    {
        debug.entry(strings[0],
                    className,
                    strings[8]);
        //Extract the 2 byte header
        int currentIndex=index;
        System.arraycopy(source,currentIndex,header,0,header.length);
        currentIndex+=header.length;
        if (header[0] != (byte)0x19 || (header[1] != (byte)0x00
                                        && header[1] != (byte)0x10
                                        && header[1] != (byte)0x12
                                        && header[1] != (byte)0x14
                                        && header[1] != (byte)0x30
                                        && header[1] != (byte)0x31 ) )
        {
            debug.exit(strings[0],
                       className,
                       strings[8],
                       strings[7]);
            throw new KeyManagerException(2,1,strings[9]);
        }
        byte[] temp = new byte[2];
        temp[0]=source[currentIndex++];
        temp[1]=source[currentIndex++];
        // The two length bytes are read as a signed number, big-endian.
        length=new BigInteger(temp);
        totalLength = length.add(new BigInteger(""));
        encoded = new byte[totalLength.intValue()];
        System.arraycopy(source,index,encoded,0,totalLength.intValue());

        // A zero length leaves name and data unchanged, which for a newly parsed record means
        // null.
        if (length.intValue() > 0)
        {
            // Kinds 0x10, 0x14, 0x30 and 0x31 carry text, decoded with the charset named by
            // strings[6]; a charset failure gives minor code 99. Kind 0x12 carries raw bytes, and
            // 0x00 carries neither.
            if (header[1] == (byte)0x10 ||
                header[1] == (byte)0x14 || header[1] == (byte)0x30 ||
                header[1] == (byte)0x31)
            {
                try
                {
                    name=new String(source,currentIndex,length.intValue(),strings[6]);
                }
                catch (UnsupportedEncodingException e)
                {
                    debug.exit(strings[0],
                               className,
                               strings[11],
                               strings[10] + e.getMessage());
                    throw new KeyManagerException(2,99,e.getMessage());
                }
            }
            else
                if (header[1] == (byte)0x12)
                {
                    data = new byte[length.intValue()];
                    System.arraycopy(source,currentIndex,data,0,data.length);
                }
        }
        debug.exit(strings[0],
                    className,
                    strings[8]);
    }

    String getName()
    {
        debug.entry(strings[0],
                    className,
                    strings[5]);
        debug.exit(strings[0],
                   className,
                   strings[5]);
        return name;
    }

    byte[] getData()
    {
        debug.entry(strings[0],
                    className,
                    strings[3]);
        debug.exit(strings[0],
                   className,
                   strings[3]);
        return data;
    }

    /**
     * These getters return the internal arrays, not copies.
     */
    byte[] getHeader()
    {
        debug.entry(strings[0],
                    className,
                    strings[12]);
        debug.exit(strings[0],
                   className,
                   strings[12]);
        return header;
    }

    /**
     * Returns totalLength, the size of the whole record including the header, not the value length
     * stored in length.
     */
    int getLength()
    {
        debug.entry(strings[0],
                    className,
                    strings[1]);
        debug.exit(strings[0],
                   className,
                   strings[1]);
        return totalLength.intValue();
    }

    byte[] getEncoded()
    {
        debug.entry(strings[0],
                    className,
                    strings[4]);
        debug.exit(strings[0],
                   className,
                   strings[4]);
        return encoded;
    }

    /**
     * Instance field initializers run before any constructor body, so header already exists when
     * the constructors write into it, even though it is declared down here.
     */
    private KMSDebug debug = KMSDebug.getInstance();
    byte[] header = new byte[2];
    BigInteger length;
    String name=null;
    byte[] data;
    byte[] encoded;
    BigInteger totalLength;

    private static String className = unmask(unmaskChars(""));

    private static String[] strings = new String[] {
	    unmask( unmaskChars("") ),
	    unmask( unmaskChars("") ),
	    unmask( unmaskChars("") ),
	    unmask( unmaskChars("") ),
	    unmask( unmaskChars("") ),
	    unmask( unmaskChars("") ),
	    unmask( unmaskChars("") ),
	    unmask( unmaskChars("") ),
	    unmask( unmaskChars("") ),
	    unmask( unmaskChars("") ),
	    unmask( unmaskChars("") ),
	    unmask( unmaskChars("") ),
	    unmask( unmaskChars("") ),
	    unmask( unmaskChars("") ),
	    unmask( unmaskChars("") )
    };

    // Only a single-character string has its first character flipped here
    private static char[] unmaskChars( String s )
    {
	    char[] t = s.toCharArray();
	    // An empty input returns at once, so t[0] is never touched when it does not exist.
	    if (t.length == 0) return t;
	    int len;
	    // The loop body runs exactly once: inputs of two or more characters return unchanged, and
	    // a single character drops through to be XORed with 0x74.
	    do
	    {
		    len = t.length;
		    if (len >= 2)
			    return t;
	    }
	    while (len == 0);
	    t[0] ^= 0x74;
	    return t;
    }

    /**
     * XORs each character in place with a value chosen by its position modulo 5 (110, 20, 108,
     * 124, 116) and interns the result. An empty array gives "" before the do-while could read
     * index 0.
     */
    private static String unmask( char[] plain )
    {
	    int i = 0;
	    if (plain.length == 0) return "";
	    do
	    {
		    int key;
		    switch (i % 5)
		    {
			    case 0:
			    key = 110;
			    break;
			    case 1:
			    key = 20;
			    break;
			    case 2:
			    key = 108;
			    break;
			    case 3:
			    key = 124;
			    break;
			    default:
			    key = 116;
		    }
		    plain[i] = (char) (plain[i] ^ key);
		    i++;
	    }
	    while (i < plain.length);
	    return new String (plain).intern();
    }

}

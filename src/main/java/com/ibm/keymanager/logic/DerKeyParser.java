/*
 * Parses one record from a byte array starting at a given offset. The record is a 4-byte header
 * followed by DER content: the header's first two bytes must be 0x0C 0x01, and the next two give
 * the content length big-endian. The constructor runs parse once, which fills the record, value,
 * header, length, params, algorithmId and keyData fields, and the getters later return those
 * fields. Parsing walks the DER content tag by tag through a stream bounded to that content,
 * checks a first OID against one fixed static identifier, and, when enough bytes remain, reads a
 * second OID checked against three allowed identifiers plus an optional OCTET STRING.
 * getEncodedKey recomputes its result from value on each call. Every method brackets its work with
 * debug entry and exit calls.
 */
package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class DerKeyParser {

    /**
     * Parsing happens here, so a constructed object already holds every parsed field, and a record
     * that fails a check makes construction throw.
     */
    public DerKeyParser(byte[] source, int index) throws KeyManagerException
    {
        debug.entry(strings[1],
                    className,
                    strings[29]);
        parse(source,index);
        debug.exit(strings[1],
                    className,
                    strings[29]);
    }

    /**
     * The header and the copies of record and value are read before the try, so a source too short
     * for them throws ArrayIndexOutOfBoundsException instead of KeyManagerException. Inside the
     * try, any exception, including the KeyManagerExceptions thrown by the checks, is rewrapped at
     * the end with strings[4] as the message and the original as the cause.
     */
    void parse(byte[] source, int index) throws KeyManagerException
    {
        debug.entry(strings[1],
                    className,
                    strings[19]);

        byte[] temp = new byte[4];

        temp[0] = source[index];
        temp[1] = source[index + 1];
        temp[2] = source[index + 2];
        temp[3] = source[index + 3];

        // header has two elements, so only the marker bytes checked below are kept, not the length
        // bytes.
        System.arraycopy(source,index,header,0,header.length);

        if (temp[0] != 0xC || temp[1] != 0x1)
        {
            throw new KeyManagerException(2, 1, strings[7]);
        }

	    // Masking with 0xFF stops sign extension of bytes at or above 0x80; for example, bytes
	    // 0x01 0x2C give 256 + 44 = 300.
	    contentLength = ((temp[2] & 0x00FF) << 8) +
		               ((temp[3] & 0x00FF) << 0);

        // length counts the 4 header bytes, so it equals the number of source bytes this record
        // spans from index; record keeps the header and the content, while value keeps only the
        // content.
        length = contentLength + 4;
        record = new byte[length];
        System.arraycopy(source, index, record, 0, length);

        value = new byte[contentLength];
        System.arraycopy(source, index+4, value, 0, contentLength);

        try
        {
            // The stream is limited to the content, so available() counts only bytes left in this
            // record. read() at the end returns -1, which cast to byte is 0xFF and fails the next
            // tag check.
            ByteArrayInputStream is =
                new ByteArrayInputStream(source, (index + 4),
                                         contentLength);
            if ( debug.isOn(strings[1]) )
                debug.trace(strings[1],
                            className,
                            strings[11],
                            strings[20]);
            byte tag = (byte)is.read();
            if (tag != 0x30)
                throw new KeyManagerException(2, 1, strings[13]);

            // The decoded length is discarded, and lengths here only advance the stream; nested
            // items are not bounded by their enclosing SEQUENCE.
            readLength((byte)is.read(), is);

            if ( debug.isOn(strings[1]) )
                debug.trace(strings[1],
                            className,
                            strings[11],
                            strings[22]);
            // version, an INTEGER
            byte data = (byte)is.read();
            if ( data != 0x2)
                throw new KeyManagerException(2, 1, strings[6]);

            // Only advances past the length byte, because the version is read as exactly one byte
            // and compared with the index field.
            byte versionLength = (byte)is.read();

            int version = ((byte)is.read()) & 0xFF;

            if (version != this.index)
                throw new KeyManagerException(2, 1, strings[15]);

            if ( debug.isOn(strings[1]) )
                debug.trace(strings[1],
                            className,
                            strings[11],
                            strings[9]);
            data  = (byte)is.read();
            if (data != 0x30)
                throw new KeyManagerException(2, 1, strings[13]);
            readLength((byte)is.read(), is);

            if ( debug.isOn(strings[1]) )
                debug.trace(strings[1],
                            className,
                            strings[11],
                            strings[18]);
            data  = (byte)is.read();
            if (data != 0x30)
                throw new KeyManagerException(2, 1, strings[13]);
            readLength((byte)is.read(), is);

            // Parsing Algorithm Identifier
            if ( debug.isOn(strings[1]) )
                debug.trace(strings[1],
                            className,
                            strings[11],
                            strings[5]);
            // The OID is rebuilt as tag, one length byte and body so that DerInputStream can
            // decode it; a body length of 9, for example, gives an 11-byte array.
            data  = (byte)is.read();
            if (data != 0x6)
                throw new KeyManagerException(2, 1, strings[14]);
            int oidLength = ((byte)is.read()) & 0xFF;
            byte[] dataBytes = new byte[2 + oidLength];
            dataBytes[0] = data;
            dataBytes[1] = (byte)oidLength;
            is.read(dataBytes,2,dataBytes.length-2);

            DerInputStream dis = new DerInputStream(dataBytes);

            ObjectIdentifier oid = null;

            try
            {
                oid = new ObjectIdentifier(dis);
            }
            catch (Exception e)
            {
                throw new KeyManagerException(2, 1, strings[8]);
            }

            // A decode failure above and a mismatch here raise the same message, strings[8].
            if (!oid.equals(algorithmOid))
                throw new KeyManagerException(2, 1, strings[8]);

            // Skip the two bytes after the algorithm identifier
            byte len1 = (byte)is.read();
            byte len2 = (byte)is.read();

            if ( debug.isOn(strings[1]) )
                debug.trace(strings[1],
                            className,
                            strings[11],
                            strings[17]);
            // BIT STRING
            data  = (byte)is.read();
            if (data != 0x3)
                throw new KeyManagerException(2, 1, strings[21]);
            // lengthData is kept because it is copied into params below.
            byte lengthData = (byte)is.read();
            int newlength = readLength(lengthData, is);
            // readLength returns 0 for a short-form byte, and this branch then takes the following
            // byte as the body length. With that byte set to 0x1E, for example, 30 bytes are read
            // and params is 33 bytes long, starting with 0x30 instead of the BIT STRING tag.
            if (newlength == 0)
            {
                byte shortLength = (byte)is.read();
                byte[] bytesArray = new byte[shortLength & 0xFF];
                is.read(bytesArray, 0, bytesArray.length);
                params = new byte[bytesArray.length+3];
                params[0] = (byte)0x30;
                params[1] = lengthData;
                params[2] = shortLength;
                System.arraycopy(bytesArray, 0, params, 3, bytesArray.length);
            }
            else
            {
                // A 4-byte long-form length with its top bit set comes back negative, and any
                // length larger than the rest of the content is also refused.
                if (newlength < 0 || newlength > is.available())
                    throw new KeyManagerException(2, 1, strings[2]);
                byte[] bytesArray = new byte[newlength];
                is.read(bytesArray, 0, newlength);
                params = new byte[bytesArray.length+4];
                params[0] = (byte)0x30;
                params[1] = lengthData;
                // The length is stored in two bytes after lengthData; for lengthData 0x82 and a
                // length of 291, params starts 30 82 01 23 and is followed by 291 bytes.
                params[2] = (byte)((newlength >>> 8) & 0xFF);
                params[3] = (byte)((newlength >>> 0) & 0xFF);
                System.arraycopy(bytesArray, 0, params, 4, bytesArray.length);
            }

            // The second part is optional, and when three or fewer bytes remain, algorithmId and
            // keyData stay null.
            if ( is.available() > 3)
            {
                data  = (byte)is.read();
                if (data != 0x30)
                    throw new KeyManagerException(2, 1, strings[13]);
                readLength((byte)is.read(), is);

                if ( debug.isOn(strings[1]) )
                    debug.trace(strings[1],
                                className,
                                strings[11],
                                strings[10]);
                data  = (byte)is.read();
                if (data != 0x6)
                    throw new KeyManagerException(2, 1, strings[23]);
                oidLength = ((byte)is.read()) & 0xFF;
                dataBytes = new byte[2 + oidLength];
                dataBytes[0] = data;
                dataBytes[1] = (byte)oidLength;
                is.read(dataBytes,2,dataBytes.length-2);
                dis = new DerInputStream(dataBytes);

                try
                {
                    algorithmId = new ObjectIdentifier(dis);
                }
                catch (Exception e)
                {
                    throw new KeyManagerException(2, 1, strings[12]);
                }

                // The second OID is accepted if it equals any one of the three static identifiers.
                if (!algorithmId.equals(oidW) &&
                    !algorithmId.equals(oidV) &&
                    !algorithmId.equals(oidY))
                    throw new KeyManagerException(2, 1, strings[12]);

                len1 = (byte)is.read();
                len2 = (byte)is.read();
                // key value, an optional OCTET STRING
                if ( debug.isOn(strings[1]) )
                    debug.trace(strings[1],
                                className,
                                strings[11],
                                strings[16]);
                // If the next tag is not 0x04, keyData stays null and no error is raised.
                data  = (byte)is.read();
                if (data == 0x4)
                {
                    // Unlike the BIT STRING branch, the short form here uses keyLength itself as
                    // the size: 0x10 reads 16 bytes, while 0x81 0xC8 reads 200 bytes.
                    byte keyLength = (byte)is.read();
                    newlength = readLength(keyLength, is);
                    if (newlength == 0)
                    {
                        keyData = new byte[keyLength & 0xFF];
                        is.read(keyData, 0, (keyLength & 0xFF));
                    }
                    else
                    {
                        if (newlength < 0 || newlength > is.available())
                            throw new KeyManagerException(2, 1, strings[2]);
                        keyData = new byte[newlength];
                        is.read(keyData, 0, newlength);
                    }
                }
            }
        }
        catch (Exception e)
        {
            throw new KeyManagerException(strings[4], e);
        }
        debug.exit(strings[1],
                    className,
                    strings[19]);
    }

    /**
     * Gets the parameters attribute of the DerKeyParser object
     *
     * @return The parameters value
     */
    public byte[] getParams()
    {
        debug.entry(strings[1],
                    className,
                    strings[25]);
        debug.exit(strings[1],
                    className,
                    strings[25]);
        // The field itself is returned, so a caller that changes the array changes this object's
        // state.
        return params;
    }

    /**
     * Gets the encodedKey attribute of the DerKeyParser object
     *
     * @return The encodedKey value
     */
    public byte[] getEncodedKey()
    {
        debug.entry(strings[1],
                    className,
                    strings[27]);

        // value[0] is the outer SEQUENCE tag and value[1] its first length byte; octets counts the
        // extra long-form length bytes that must be skipped.
        int lenOciD = value[1] & 0xFF;
        int octets;
        if ( (lenOciD & 0x80) == 0)
            octets = 0;
        else
            octets = lenOciD & 0x7f;

        // indexB skips the outer tag and length, then 3 more bytes for the version INTEGER (tag,
        // length, one value byte), landing on the tag of the SEQUENCE that follows the version.
        int indexB = 2 + octets;
        indexB = indexB + 3;

        lenOciD = value[indexB + 1] & 0xFF;
        if ( (lenOciD & 0x80) == 0)
            octets = 0;
        else
            octets = lenOciD & 0x7f;

        // beginIndex is the size of that SEQUENCE's tag and length bytes.
        int beginIndex = 2 + octets;
        int totalLength;
        int length=1;

        // Long form builds the length big-endian from the following bytes: 0x82 0x01 0x10 gives
        // octets 2, totalLength 272 and beginIndex 4, so the result is 276 bytes.
        if (octets != 0)
        {
            totalLength = 0;
            while (octets > 0)
            {
                totalLength=(totalLength << 8) + (0xff & value[indexB + 1 + length]);
                length++;
                octets--;
            }
        }
        else totalLength = value[indexB + 1] & 0xFF;

        byte[] encodedKey = new byte[beginIndex + totalLength];
        // The result is the complete TLV of that SEQUENCE, the element that holds the algorithm
        // SEQUENCE and the BIT STRING that parse reads.
        System.arraycopy(value, indexB, encodedKey, 0, encodedKey.length);

        if (debug.isOn(strings[1]))
        {
            // The hex dump is built only when tracing is on, so its cost is skipped otherwise.
            String tmp = ( new HexDumpEncoder() ).encode( encodedKey );
            debug.trace(strings[1],
                        className,
                        strings[27],
                        strings[26] + tmp );
        }
        debug.exit(strings[1],
                   className,
                   strings[27]);
        return encodedKey;
    }

    /**
     * Gets the keyData attribute of the DerKeyParser object
     *
     * @return The keyData value
     */
    public byte[] getKeyData()
    {
        debug.entry(strings[1],
                    className,
                    strings[0]);
        debug.exit(strings[1],
                    className,
                    strings[0]);
        // This is null when the record has no trailing section or that section has no OCTET
        // STRING.
        return keyData;
    }

    /**
     * Gets the algorithmId attribute of the DerKeyParser object
     *
     * @return The algorithmId value
     */
    public ObjectIdentifier getAlgorithmId()
    {
        debug.entry(strings[1],
                    className,
                    strings[0]);
        debug.exit(strings[1],
                    className,
                    strings[0]);
        // This is null when the record has no trailing section.
        return algorithmId;
    }

    /**
     * Gets the header attribute of the DerKeyParser object
     *
     * @return The header value
     */
    public byte[] getHeader()
    {
        debug.entry(strings[1],
                    className,
                    strings[3]);
        debug.exit(strings[1],
                    className,
                    strings[3]);
        return header;
    }

    /**
     * Gets the length attribute of the DerKeyParser object
     *
     * @return The length value
     */
    public int getLength()
    {
        debug.entry(strings[1],
                    className,
                    strings[24]);
        debug.exit(strings[1],
                    className,
                    strings[24]);
        return length;
    }

    /**
     * Gets the record attribute of the DerKeyParser object
     *
     * @return The record value
     */
    public byte[] getRecord()
    {
        debug.entry(strings[1],
                    className,
                    strings[28]);
        debug.exit(strings[1],
                    className,
                    strings[28]);
        return record;
    }

    private ObjectIdentifier algorithmId;
    private byte[] keyData;
    private byte[] aux;
    // expected version number
    private int index = 0;
    int length;
    private byte[] params;
    byte[] header = new byte[2];

    private KMSDebug debug = KMSDebug.getInstance();
    byte[] value;
    private int contentLength;
    byte[] record;
    /**
     * className is computed through the same unmaskChars and unmask path as the strings table.
     */
    private static String className = unmask(unmaskChars(""));

    /**
     * Reads a DER length given its first byte.
     *
     * @param tag     first length byte
     * @param in      stream holding the remaining length bytes
     * @return        the long-form length, or 0 for the short form
     * @exception KeyManagerException if the length is malformed
     */
    private int readLength(byte tag, InputStream in) throws KeyManagerException
    {
        int itemLen = 0, n;
        // With the high bit clear, the byte itself is the length, and the caller is expected to
        // use it; 0x80 also returns 0, because the loop runs zero times.
        int re = tag & 0xFF;

        if ( (re & 0x80) == 0)
            return 0;
        else
            n = re & 0x7f;

        // More than four length bytes would not fit in an int.
        if ( n < 0 || n > 4)
            throw new KeyManagerException(2, 1,
                                          strings[2]);

        try
        {
            while (n > 0)
            {
                // For example, tag 0x82 followed by 0x01 0x00 gives 256. At the end of the stream,
                // read() returns -1, which masks to 0xFF, so a truncated length comes out large
                // and is caught by the callers' available() check.
                itemLen=(itemLen << 8) + (0xff & in.read());
                n--;
            }
            return itemLen;
        }
        catch (Exception e)
        {
            throw new KeyManagerException(2, 1,
                                          strings[2]);
        }
    }

    private final static byte TAG_SEQUENCE = (byte)0x30;
    private final static byte TAG_OID = (byte)0x06;
    private final static byte TAG_INTEGER = (byte)0x02;
    private final static byte TAG_BIT_STRING = (byte)0x03;
    private final static byte TAG_OCTET_STRING = (byte)0x04;

    private static final int wIds[] = {};
    private final static int vIds[] = {};
    private final static int yIds[] = {};
    private final static int xIds[] = {};

    private static ObjectIdentifier oidV = null;
    private static ObjectIdentifier oidW = null;
    private static ObjectIdentifier algorithmOid = null;
    private static ObjectIdentifier oidY = null;

    /**
     * The four static identifiers are built once when the class loads, and parse compares each
     * record's OIDs against them.
     */
    static
    {
        try
        {
            oidV = new ObjectIdentifier(vIds);
            oidW = new ObjectIdentifier(wIds);
            algorithmOid = new ObjectIdentifier(xIds);
            oidY = new ObjectIdentifier( yIds );
        }
        catch (Exception e)
        {
        }
    }

    // Only a single-character string has its first character flipped here
    private static char[] unmaskChars( String s )
    {
	    char[] t = s.toCharArray();
	    if (t.length == 0) return t;
	    int len;
	    do
	    {
		    len = t.length;
		    if (len >= 2)
			    return t;
	    }
	    while (len == 0);
	    // XOR is its own inverse, so applying 0x1a twice to the same character restores it.
	    t[0] ^= 0x1a;
	    return t;
    }

    /**
     * Each character is XORed with one of five constants chosen by its position mod 5, so
     * positions 0 and 5 share the key 120. The array passed in is changed in place, and interning
     * makes equal results share one String instance.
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
			    key = 120;
			    break;
			    case 1:
			    key = 7;
			    break;
			    case 2:
			    key = 108;
			    break;
			    case 3:
			    key = 42;
			    break;
			    default:
			    key = 26;
		    }
		    plain[i] = (char) (plain[i] ^ key);
		    i++;
	    }
	    while (i < plain.length);
	    return new String (plain).intern();
    }

    /**
     * The table is built once at class load and indexed by number in debug calls and exception
     * messages; strings[1] is the first argument of every debug call in this class.
     */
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
	    unmask( unmaskChars("") ),
	    unmask( unmaskChars("") )
    };

}

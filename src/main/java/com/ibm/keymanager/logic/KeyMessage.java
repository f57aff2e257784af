package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;

import java.math.BigInteger;

/**
 * This class represents a key manager message with its header, body and
 * checksum.
 */
public class KeyMessage {

    // Message header
    byte tag;
    byte type;
    BigInteger payloadLength;
    BigInteger dataLength;
    BigInteger bodyLength;
    KeyRecord header;

    // Message body
    MessageInfo info;
    byte[] marker = new byte[2];
    BigInteger headerSize;
    KeyBlock checksum;

    // Message payload
    Object body = null;
    byte[] encoded;

    BigInteger totalLength;

    private KMSDebug logger = KMSDebug.getInstance();
    private static String logTag = decode(prepare(""));

    byte keyType, algorithm;
    boolean initialized = false;

    /**
     * This method creates a new message and appends its checksum.
     *
     * @param h        The record header to copy.
     * @param i        The message information to copy.
     * @param type     The message type.
     * @param helper   The helper used for the checksum, or null.
     */
    KeyMessage(KeyRecord h, MessageInfo i, byte type,
               String[] keyNames, byte[][] extraData, byte[][] wrappedKeys,
               KeyBundle bundle,
               byte version, byte[] initData,
               int keyType, byte[] label,
               byte[] parmList,
               byte k, byte a, byte s, byte m,
               byte ah,
               ProviderCryptoHelper helper)
        throws KeyManagerException {

        String methodName = strings[19];
        logger.entry(strings[1], logTag, methodName);

        int totalSize = 4;
        boolean increment = true;

        if (type == (byte) 0xFE) {
            increment = false;
        }

        // add header
        header = new KeyRecord(h, k, increment);
        totalSize += header.getLength();

        // add message info section
        byte[] messageInfo = new byte[i.getSize()];
        System.arraycopy(i.getBlock(), 
                         0, 
                         messageInfo, 
                         0, 
                         messageInfo.length);
        MessageInfo tmpInfo = new MessageInfo(messageInfo, 0);

        totalSize += tmpInfo.getSize();
        totalSize += 4;

        // add message body
        byte[] tmp = null;

        if (type == (byte) 0xE0) {
            KeyRecord4 record = new KeyRecord4(keyNames, 
                                               extraData, 
                                               wrappedKeys,
                                               initData,
                                               keyType,
                                               label, 
                                               parmList);
            totalSize += record.getLength();
            body = record;
            tmp = record.getData();

        } else if (type == (byte) 0xFE) {
            ShortFormHeader shortFormHeader = new ShortFormHeader(a, s, m, ah);
            totalSize += shortFormHeader.getSize();
            body = shortFormHeader;
            tmp = shortFormHeader.getData();

        } else if(type == (byte) 0xE1) {
            EnvelopeMessage envelope = new EnvelopeMessage(keyNames, 
                                                           extraData, 
                                                           wrappedKeys, 
                                                           bundle, 
                                                           version, 
                                                           keyType, 
                                                           label,
                                                           parmList);
            totalSize += envelope.getTotalSize();
            body = envelope;
            tmp = envelope.getBytes();

        } else {
            logger.exit(strings[1], logTag, methodName, strings[21]);
            throw new KeyManagerException(2,
                                          6,
                                          strings[20]);
        }

        int messageLength = totalSize - 4;
        
        // The dataLength and payloadLength include the size of the checksum
        if (helper == null) {
            totalSize += KeyBlock.getHeaderLength(0);
        } else {
            totalSize += KeyBlock.getHeaderLength(1024);
        }
        int dataLength = totalSize;

        totalSize += 4;
        int payloadLength = totalSize;

        if (type == (byte) 0xFE) {
            // don't add the payload length field for short form records
            encoded = new byte[dataLength + 4];

        } else {
            encoded = new byte[payloadLength + 4];
        }

        // set fields
        this.totalLength = new BigInteger("" + encoded.length);
        this.headerSize = new BigInteger("" + tmp.length);
        this.bodyLength = new BigInteger("" + messageLength);
        this.dataLength = new BigInteger("" + dataLength);
        this.payloadLength = new BigInteger(""+payloadLength);



        int position = 0;
        tag = (byte) 0x25;
        this.type = type;

        marker[0] = (byte) 0x21;
        marker[1] = type;

        if (type != (byte) 0xFE) {
            // write tag, type and payload length
            encoded[position++] = (byte) 0x65;
            encoded[position++] = this.type;
            System.arraycopy(Logic.IntToByteArray(payloadLength, 2),
                             0,
                             encoded,
                             position,
                             2);
            position += 2;
        }

        // write data length
        System.arraycopy(Logic.IntToByteArray(dataLength, 4),
                         0,
                         encoded,
                         position,
                         4);
        position += 4;

        // write message body length
        System.arraycopy(Logic.IntToByteArray(messageLength, 4),
                         0,
                         encoded,
                         position,
                         4);

        position += 4;

        // write the header
        System.arraycopy(header.getRaw(), 0, encoded, position, header.getLength());
        position += header.getLength();

        // write message info
        System.arraycopy(messageInfo, 0, encoded, position, messageInfo.length);
        position += messageInfo.length;

        // write marker
        encoded[position++] = (byte) 0x21;
        encoded[position++] = type;

        // write length of message portion
        System.arraycopy(Logic.IntToByteArray(tmp.length, 2),
                         0,
                         encoded,
                         position,
                         2);
        position += 2;

        // write message payload
        System.arraycopy(tmp, 0, encoded, position, tmp.length);
        position += tmp.length;

        // build the checksum
        KeyBlock check;

        if (type != (byte) 0xFE) {
            if (helper == null) {
                check = new KeyBlock(encoded,
                                     12,
                                     messageLength,
                                     0,
                                     helper);
            } else {
                check = new KeyBlock(encoded,
                                     12,
                                     messageLength,
                                     1024,
                                     helper);
            }

        } else {
            if (helper == null) {
                check = new KeyBlock(encoded,
                                     8,
                                     messageLength,
                                     0,
                                     helper);
            } else {
                check = new KeyBlock(encoded,
                                     8,
                                     messageLength,
                                     1024,
                                     helper);
            }
        }

        // checksum
        System.arraycopy(check.getEncoded(),
                         0,
                         encoded,
                         position,
                         check.getSize());
        
        logger.exit(strings[1], logTag, methodName);
    }

    /**
     * This constructor parses a message that starts with a tag.
     *
     * @param input        The array form of the entry.
     * @param offset       The offset at which the entry begins.
     * @param helper       The helper used to verify the checksum.
     *
     * @exception KeyManagerException If the record type, message type or
     *                     checksum is wrong.
     */
    KeyMessage(byte[] input, int offset, ProviderCryptoHelper helper)
        throws KeyManagerException {

        String methodName = strings[0];
        logger.entry(strings[1], logTag, methodName);

        parse(input, offset, helper);
        logger.exit(strings[1], logTag, methodName);
    }

    /**
     * This constructor parses a short-form message.
     *
     * @param input        The array form of the entry.
     * @param offset       The offset at which the entry begins.
     * @param verify       Not used; selects the short-form parser.
     * @param helper       The helper used to verify the checksum.
     *
     * @exception KeyManagerException If the message type or checksum is
     *                     wrong.
     */
    KeyMessage(byte[] input, int offset, boolean verify,
               ProviderCryptoHelper helper)
        throws KeyManagerException {

        String methodName = strings[0];
        logger.entry(strings[1], logTag, methodName);

        parseShort(input, offset, helper);
        logger.exit(strings[1], logTag, methodName);
    }


    /**
     * This is the default parsing method.
     *
     * @param input        The array form of the entry.
     * @param offset       The offset at which the entry begins.
     * @param helper       The helper used to verify the checksum.
     *
     * @exception KeyManagerException If the record type, message type or
     *                     checksum is wrong.
     */
    void parse(byte[] input, int offset, ProviderCryptoHelper helper) 
        throws KeyManagerException {

        String methodName = strings[11];
        logger.entry(strings[1], logTag, methodName);

        int position = offset;

        // the two highest bits of the first byte
        byte is32bit = (byte) (input[position] >> 7);
        byte is64bit = (byte) ((input[position] << 1) >> 7);

        // the tag is held in the low six bits
        tag = (byte) (input[position] & 0x3F);
        position++;

        if ((is32bit == 0x00) && (is64bit == 0x01) && (tag == 0x25)) {
            type = input[position];
            position++;

            // Payload length (16 bits)
            byte[] length = new byte[2];
            length[0] = input[position];
            position++;
            length[1] = input[position];
            position++;

            payloadLength = new BigInteger(length);
            totalLength = payloadLength.add(new BigInteger(""));
            checkLength(totalLength, input, offset, methodName);

            encoded = new byte[totalLength.intValue()];
            System.arraycopy(input, offset, encoded, 0, totalLength.intValue());

            // Data length (32 bits)
            byte[] lengthB = new byte[4];
            lengthB[0] = input[position];
            position++;
            lengthB[1] = input[position];
            position++;
            lengthB[2] = input[position];
            position++;
            lengthB[3] = input[position];
            position++;

            dataLength = new BigInteger(lengthB);

            // Length of message body (32 bits)
            byte[] lengthC = new byte[4];
            lengthC[0] = input[position];
            position++;
            lengthC[1] = input[position];
            position++;
            lengthC[2] = input[position];
            position++;
            lengthC[3] = input[position];
            position++;

            bodyLength = new BigInteger(lengthC);

            // Record header
            header = new KeyRecord(input, position);
            position += header.getLength();

            // Message info
            info = new MessageInfo(input, position);
            position += info.getSize();

            // Message record marker (2nd byte is the message type)
            System.arraycopy(input, position, marker, 0, 2);
            position += 2;

            // Message header size (16 bits)
            byte[] mLength = new byte[2];
            mLength[0] = input[position];
            position++;
            mLength[1] = input[position];
            position++;

            headerSize = new BigInteger(mLength);

            // This provides control based on the message header type
            switch (marker[1]) {
                // Entry table -- 0xDF
                case (byte) 0xDF:
                    body = new EntryTable(input, position);
                break;
                // Key entry -- 0xEE
                case (byte) 0xEE:
                    body = new KeyEntry(input, position);
                break;
                // Key entry with attributes -- 0xD6
                case (byte) 0xD6:
                    body = new PayloadSection(input, position);
                break;
                // Short-form header -- 0xFE
                case (byte) 0xFE:
                    body = new ShortFormHeader(input, position);
                break;
                // Key data -- 0xE3
                case (byte) 0xE3:
                    body = new KeyPartData(input, position);
                break;
                // Key data header -- 0xEF
                case (byte) 0xEF:
                    body = new KeyPartHeader(input, position);
                break;
                default:
                    // UNKNOWN MESSAGE TYPE
                    logger.exit(strings[1], logTag, methodName, strings[9]);
                    throw new KeyManagerException(2,
                                                  6,
                                                  strings[9]);
            }

            position += headerSize.intValue();

            checksum = new KeyBlock(input, position);

            if (checksum.verify(encoded, 12, bodyLength.intValue(), helper)) {
                // checksum is correct
                logger.exit(strings[1], logTag, strings[7]);
            } else {
                // INVALID CHECKSUM
                logger.exit(strings[1], logTag, methodName, strings[8]);
                throw new KeyManagerException(2,
                                              2,
                                              strings[8]);
            }

        } else {
            // INVALID TYPE
            logger.exit(strings[1], logTag, methodName, strings[10]);
            throw new KeyManagerException(2,
                                          1,
                                          strings[6]);
        }
    }


    /**
     * This method parses a short-form message, which has no tag and no
     * payload length.
     *
     * @param input        The array form of the entry.
     * @param offset       The offset at which the entry begins.
     * @param helper       The helper used to verify the checksum.
     *
     * @exception KeyManagerException If the message type or checksum is
     *                     wrong.
     */
    void parseShort(byte[] input, int offset, ProviderCryptoHelper helper) 
        throws KeyManagerException {

        String methodName = strings[13];
        logger.entry(strings[1], logTag, methodName);

        int position = offset;

        // calculate the data length in the body
        byte[] lengthB = new byte[4];
        lengthB[0] = input[position];
        position++;
        lengthB[1] = input[position];
        position++;
        lengthB[2] = input[position];
        position++;
        lengthB[3] = input[position];
        position++;

        dataLength = new BigInteger(lengthB);

        // calculate length of message body (32 bits)
        byte[] lengthC = new byte[4];
        lengthC[0] = input[position];
        position++;
        lengthC[1] = input[position];
        position++;
        lengthC[2] = input[position];
        position++;
        lengthC[3] = input[position];
        position++;

        bodyLength = new BigInteger(lengthC);

        totalLength = dataLength.add(new BigInteger(""));
        checkLength(totalLength, input, offset, methodName);
        encoded = new byte[totalLength.intValue()];
        System.arraycopy(input, offset, encoded, 0, totalLength.intValue());

        // record header
        header = new KeyRecord(input, position);
        position += header.getLength();

        // record info
        info = new MessageInfo(input, position);
        position += info.getSize();

        // Message record marker (2nd byte is the message type)
        System.arraycopy(input, position, marker, 0, 2);
        position += 2;
        type = marker[1];

        // Message header size (16 bits)
        byte[] mLength = new byte[2];
        mLength[0] = input[position];
        position++;
        mLength[1] = input[position];
        position++;

        headerSize = new BigInteger(mLength);

        // This provides control based on the message header type
        switch (marker[1]) {
            // Short-form header
            case (byte) 0xFE:
                body = new ShortFormHeader(input, position);

                position += headerSize.intValue();

                checksum = new KeyBlock(input, position);

                if (checksum.verify(encoded, 8, bodyLength.intValue(), helper)) {
                    // checksum is correct
                    logger.exit(strings[1], logTag, methodName);
                } else {
                    // INVALID CHECKSUM
                    logger.exit(strings[1], logTag, methodName, strings[8]);
                    throw new KeyManagerException(2,
                                                  2,
                                                  strings[8]);
                }

            break;
            default:
                // UNKNOWN MESSAGE TYPE
                logger.exit(strings[1], logTag, methodName, strings[9]);
                throw new KeyManagerException(2,
                                              6,
                                              strings[9]);
        }
    }

    /**
     * This method returns the record tag.
     *
     * @return     Tag of the record.
     */
    byte getTag() {
        logger.entry(strings[1], logTag, strings[22]);
        logger.exit(strings[1], logTag, strings[22]);
        return tag;
    }


    /**
     * This method returns the message type.
     *
     * @return     Type of the message.
     */
    byte getType() {
        logger.entry(strings[1], logTag, strings[14]);
        logger.exit(strings[1], logTag, strings[14]);
        return type;
    }


    /**
     * This method returns the payload length.
     *
     * @return     The payload length of the message.
     */
    int getPayloadLength() {
        logger.entry(strings[1], logTag, strings[17]);
        logger.exit(strings[1], logTag, strings[17]);
        return payloadLength.intValue();
    }


    /**
     * This method returns the data length.
     *
     * @return  The length of the data section.
     */
    int getDataLength() {
        logger.entry(strings[1], logTag, strings[2]);
        logger.exit(strings[1], logTag, strings[2]);
        return dataLength.intValue();
    }


    /**
     * This method returns the length of the message body.
     *
     * @return          The length of the body section.
     */
    int getBodyLength() {
        logger.entry(strings[1], logTag, strings[23]);
        logger.exit(strings[1], logTag, strings[23]);
        return bodyLength.intValue();
    }


    /**
     * This method returns the record header.
     *
     * @return          The record header.
     */
    KeyRecord getHeader() {
        logger.entry(strings[1], logTag, strings[4]);
        logger.exit(strings[1], logTag, strings[4]);
        return header;
    }


    /**
     * This method returns the message information section.
     *
     * @return          The message information section.
     */
    MessageInfo getInfo() {
        logger.entry(strings[1], logTag, strings[18]);
        logger.exit(strings[1], logTag, strings[18]);
        return info;
    }


    /**
     * This returns the marker whose second byte is the message type.
     *
     * @return        The two-byte message marker.
     */
    byte[] getMarker() {
        logger.entry(strings[1], logTag, strings[12]);
        logger.exit(strings[1], logTag, strings[12]);
        return marker;
    }


    /**
     * This method returns the body of the message, which can be one of
     * the following:
     * <ul><li>KeyRecord4</li>
     * <li>ShortFormHeader</li>
     * <li>EnvelopeMessage</li>
     * <li>EntryTable</li>
     * <li>KeyEntry</li>
     * <li>PayloadSection</li>
     * <li>KeyPartData</li>
     * <li>KeyPartHeader</li>
     * </ul>
     *
     * @return        The message payload.
     */
    Object getBody() {
        logger.entry(strings[1], logTag, strings[3]);
        logger.exit(strings[1], logTag, strings[3]);
        return body;
    }


    /**
     * This method returns the length of the message header.
     *
     * @return       The size of the header portion of the message.
     */
    int getHeaderSize() {
        logger.entry(strings[1], logTag, strings[5]);
        logger.exit(strings[1], logTag, strings[5]);
        return headerSize.intValue();
    }


    /**
     * This method returns the total length of the message.
     *
     * @return        The total size of the entire message.
     */
    int getTotalLength() {
        logger.entry(strings[1], logTag, strings[15]);
        logger.exit(strings[1], logTag, strings[15]);
        return totalLength.intValue();
    }


    /**
     * This method returns the encoded array.
     *
     * @return a byte array representing the encoded key message
     */
    byte[] getEncoded() {
        logger.entry(strings[1], logTag, strings[16]);
        logger.exit(strings[1], logTag, strings[16]);
        return encoded;
    }

    /**
     * This method checks that a message of the given length fits in the
     * input starting at the given offset.
     */
    private void checkLength(BigInteger length, byte[] input, int offset,
                             String methodName)
        throws KeyManagerException {
        if (offset < 0 || offset > input.length || length.signum() < 0
            || length.compareTo(BigInteger.valueOf((long) input.length - offset)) > 0) {
            logger.exit(strings[1], logTag, methodName, strings[10]);
            throw new KeyManagerException(2,
                                          1,
                                          strings[6]);
        }
    }

    // Static strings, stored masked and unmasked when the class loads
    private static String[] strings =
    { decode(prepare("")), decode(prepare("")),
      decode(prepare("")), decode(prepare("")),
      decode(prepare("")), decode(prepare("")),
      decode(prepare("")), decode(prepare("")),
      decode(prepare("")), decode(prepare("")),
      decode(prepare("")), decode(prepare("")),
      decode(prepare("")), decode(prepare("")),
      decode(prepare("")), decode(prepare("")),
      decode(prepare("")), decode(prepare("")),
      decode(prepare("")), decode(prepare("")),
      decode(prepare("")), decode(prepare("")),
      decode(prepare("")), decode(prepare(""))
    };

    private static char[] prepare(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 0) return chars;
        int length;
        do {
            length = chars.length;
            if (length >= 2) {
                return chars;
            }
        } while (length == 0);
        // a single character gets an extra mask
        chars[0] ^= 0xe;
        return chars;
    }

    private static String decode(char[] chars) {
        int index = 0;
        if (chars.length == 0) return "";
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 96;
                    break;
                case 2:
                    key = 20;
                    break;
                case 3:
                    key = 110;
                    break;
                default:
                    key = 14;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }
}

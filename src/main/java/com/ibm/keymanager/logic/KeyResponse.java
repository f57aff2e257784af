package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;

import java.math.BigInteger;

/**
  * This class represents a response message that carries a key message.
  */
public class KeyResponse {

    byte[] source;

    MessageEnvelope header;
    KeyMessage packet;

    byte[] salt;
    BigInteger modulus;
    BigInteger exponent;

    KeyHeader cache = null;

    private KMSDebug logger = KMSDebug.getInstance();
    private static String logTag = decode(prepare(""));

    /**
     * This parses a response from its encoded form.
     *
     * @param input     The array form of the entry.
     *  @param helper       The helper used to verify the checksums.
     */
    KeyResponse(byte[] input, ProviderCryptoHelper helper)
        throws KeyManagerException {

        String methodName = strings[8];
        logger.entry(strings[1], logTag, methodName);

        source = new byte[input.length];
        System.arraycopy(input, 0, source, 0, input.length);
        parse(input, helper);

        logger.exit(strings[1], logTag, methodName);
    }


    /**
     * This parses a response message into its various components.
     *
     * @param input        The array form of the entry.
     *  @param helper       The helper used to verify the checksums.
     */
    void parse(byte[] input, ProviderCryptoHelper helper)
        throws KeyManagerException {

        String methodName = strings[4];
        logger.entry(strings[1], logTag, methodName);

        header = new MessageEnvelope(input);
        cache = header.getPayload();

        int position = header.getTotalSize();

        if ((input[position++] != (byte) 0x21) ||
            (input[position++] != (byte) 0x00)) {
            // INVALID TYPE
            logger.exit(strings[1], logTag, methodName,
                        strings[3]);
            throw new KeyManagerException(2,
                                          1,
                                          strings[3]);
        }

        byte[] v = new byte[2];
        System.arraycopy(input, position, v, 0, 2);
        BigInteger version = new BigInteger(v);
        position += 2;

        salt = new byte[8];
        System.arraycopy(input, position, salt, 0, 8);
        position += 8;

        // parse the key message
        packet = new KeyMessage(input, position, helper);
        position += packet.getTotalLength();

        // parse the checksum of the response
        KeyBlock check = new KeyBlock(input, position);

        if (!check.verify(input,
                          8,
                          header.getSecond().intValue(),
                          helper)) {
            // INVALID CHECKSUM
            logger.exit(strings[1], logTag, methodName,
                        strings[2]);
            throw new KeyManagerException(2,
                                          2,
                                          strings[2]);
        }

        logger.exit(strings[1], logTag, methodName);
    }


    /**
     * This gets the key message of the response.
     *
     * @return             The key message.
     */
    KeyMessage getPacket() {
        logger.entry(strings[1], logTag, strings[9]);
        logger.exit(strings[1], logTag, strings[9]);
        return packet;
    }


    /**
     * This gets the message header.
     *
     * @return             The message header.
     */
    MessageEnvelope getHeader() {
        logger.entry(strings[1], logTag, strings[6]);
        logger.exit(strings[1], logTag, strings[6]);
        return header;
    }


    /**
     * This gets the modulus.
     *
     * @return             The modulus.
     */
    BigInteger getModulus() {
        logger.entry(strings[1], logTag, strings[5]);
        logger.exit(strings[1], logTag, strings[5]);
        return modulus;
    }


    /**
     * This gets the exponent.
     *
     * @return             The exponent.
     */
    BigInteger getExponent() {
        logger.entry(strings[1], logTag, strings[7]);
        logger.exit(strings[1], logTag, strings[7]);
        return exponent;
    }


    /**
     * This gets the length of the cached header plus eight bytes.
     *
     * @return               The encoded length.
     */
    int getEncodedLength() {
        logger.entry(strings[1], logTag, strings[0]);
        logger.exit(strings[1], logTag, strings[0]);
        return cache.getLength() + 8;
    }

    // Static strings, stored masked and unmasked when the class loads
    private static String[] strings =
    {   decode(prepare("")), decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")), decode(prepare("")),
        decode(prepare("")), decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare(""))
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
        chars[0] ^= 0x12;
        return chars;
    }

    private static String decode(char[] chars) {
        int index = 0;
        if (chars.length == 0) return "";
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 108;
                    break;
                case 1:
                    key = 102;
                    break;
                case 2:
                    key = 92;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 18;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }
}

/*
 * Holds the five-byte header of a connection message and converts it to and from its wire form.
 * The byte-array constructor and getBytes undo each other, so a header read from the wire goes out
 * again byte for byte.
 */
package com.ibm.keymanager.transport;

/**
 * The five-byte header that starts every message on a connection: the
 * message type, then the major and the minor type as two big-endian
 * shorts.
 * <PRE>
 *   TT MM MM NN NN
 * </PRE>
 * Drives send major type 0x1, the administration client 0x11.
 */
public class MessageHeader {

    /** The size of a header on the wire. */
    public static final int SIZE = 5;

    private final byte type;
    private final short major;
    private final short minor;

    /**
     * Makes a header.
     *
     * @param type  the message type
     * @param major the major type, which tells who the message is for
     * @param minor the minor type
     */
    public MessageHeader(byte type, short major, short minor) {
        this.type = type;
        this.major = major;
        this.minor = minor;
    }

    /**
     * Reads a header from its five bytes.
     *
     * @param bytes the header as it came on the wire
     */
    public MessageHeader(byte[] bytes) {
        // Needs at least five bytes, or the array index fails; masking with 0xFF keeps each byte
        // unsigned before the shift, so 0x00 0x11 gives a major of 0x11.
        this(bytes[0],
             (short) (((bytes[1] & 0xFF) << 8) | (bytes[2] & 0xFF)),
             (short) (((bytes[3] & 0xFF) << 8) | (bytes[4] & 0xFF)));
    }

    /**
     * Returns the major type.
     *
     * @return the major type
     */
    public int getMajorType() {
        // Widening the short keeps its sign, so a major of 0x8000 comes back as -32768.
        return major;
    }

    /**
     * Returns the header as it goes on the wire.
     *
     * @return the five header bytes
     */
    public byte[] getBytes() {
        // The unsigned shift and the byte cast keep the high and then the low eight bits of each
        // short.
        return new byte[] { type,
                            (byte) (major >>> 8), (byte) major,
                            (byte) (minor >>> 8), (byte) minor };
    }
}

/*
 * Pairs a message header with a buffer that holds the four-byte length field followed by the body,
 * and joins the two back into the bytes that go on the wire. The socket reader builds it from
 * separate parts with the first constructor. getMessage makes a new array from the header's bytes
 * and the stored buffer on every call.
 */
package com.ibm.keymanager.transport;

/**
 * A message on a connection: its header, a four-byte big-endian length
 * and the body of that length.
 */
public class TransportMessage {

    private final MessageHeader header;

    // the length field followed by the body
    private final byte[] messageBody;

    /**
     * Makes a message from its header, its length field and its body.
     *
     * @param header      the message header
     * @param lengthField the four-byte length of the body
     * @param body        the body
     */
    public TransportMessage(MessageHeader header, byte[] lengthField, byte[] body) {
        this.header = header;
        // Copies both parts into one new array, so later changes to the caller's arrays don't
        // reach the message.
        this.messageBody = new byte[lengthField.length + body.length];
        System.arraycopy(lengthField, 0, messageBody, 0, lengthField.length);
        System.arraycopy(body, 0, messageBody, lengthField.length, body.length);
    }

    /**
     * Makes a message from its header and a buffer that holds the length
     * field followed by the body.
     *
     * @param header      the message header
     * @param messageBody the length field and the body
     */
    public TransportMessage(MessageHeader header, byte[] messageBody) {
        this.header = header;
        // Keeps the caller's array itself, not a copy.
        this.messageBody = messageBody;
    }

    /**
     * Returns the message header.
     *
     * @return the header
     */
    public MessageHeader getMessageHeader() {
        return header;
    }

    /**
     * Returns the length field followed by the body.
     *
     * @return the message without its header
     */
    public byte[] getMessageBody() {
        // Returns the stored array, so changes by the caller reach this message.
        return messageBody;
    }

    /**
     * Returns the whole message as it goes on the wire.
     *
     * @return header, length field and body
     */
    public byte[] getMessage() {
        byte[] head = header.getBytes();
        // For a body of 10 bytes the result has 5 + 4 + 10 = 19 bytes.
        byte[] message = new byte[head.length + messageBody.length];
        System.arraycopy(head, 0, message, 0, head.length);
        System.arraycopy(messageBody, 0, message, head.length, messageBody.length);
        return message;
    }
}

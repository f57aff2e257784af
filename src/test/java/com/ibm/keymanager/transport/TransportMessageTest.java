/*
 * Checks the wire image of TransportMessage for both constructors: five header bytes, a four-byte
 * length, then the body. It also checks that MessageHeader parses the major type back from the
 * leading bytes.
 */
package com.ibm.keymanager.transport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TransportMessageTest {

    @Test
    void theWireImageIsFiveByteHeaderThenLengthThenBody() {
        // as KMSAdminCmd.sendMessage builds an admin command
        TransportMessage command = new TransportMessage(new MessageHeader((byte) 1, (short) 17, (short) 1),
                new byte[] {0, 0, 0, 2}, new byte[] {'h', 'i'});
        // Version 1, then 17 and 1 as big-endian shorts, then the length field and the body.
        assertArrayEquals(new byte[] {1, 0, 17, 0, 1, 0, 0, 0, 2, 'h', 'i'}, command.getMessage());
        assertArrayEquals(new byte[] {0, 0, 0, 2, 'h', 'i'}, command.getMessageBody());
        assertEquals(0x11, new MessageHeader(Arrays.copyOf(command.getMessage(), 5)).getMajorType());

        // as Logic.sendMsg answers a drive: the buffer starts with its own length field
        TransportMessage reply = new TransportMessage(new MessageHeader((byte) 1, (short) 1, (short) 0),
                new byte[] {0, 0, 0, 1, 7});
        // The one-body constructor adds no length, so the image is the header followed by the
        // buffer unchanged.
        assertArrayEquals(new byte[] {1, 0, 1, 0, 0, 0, 0, 0, 1, 7}, reply.getMessage());
        assertEquals(0x1, new MessageHeader(reply.getMessage()).getMajorType());
    }
}

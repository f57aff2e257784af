/*
 * Test double of Transport: read gives the held message on its first call and throws a
 * KeyManagerException wrapping EOFException on every later one, so a reading loop sees one message
 * and then the end. receive, send and close only record into public fields. These fields are
 * volatile or copy-on-write lists, so a test thread can inspect what a worker thread recorded.
 */
package com.ibm.keymanager.transport;

import com.ibm.keymanager.KeyManagerException;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A connection for tests that holds one message, then ends; it records what
 * is received and by which thread, what is sent and whether it was closed.
 */
public class OneMessageTransport extends Transport {

    private final TransportMessage message;
    public volatile int reads;
    public final List<TransportMessage> received = new CopyOnWriteArrayList<>();
    public final List<Thread> receivers = new CopyOnWriteArrayList<>();
    public final List<TransportMessage> sent = new CopyOnWriteArrayList<>();
    public volatile boolean closed;

    public OneMessageTransport(TransportMessage message) {
        this.message = message;
    }

    /** A drive message: length field, second length, then the start of a key header (tag 0x02 0x00). */
    public static TransportMessage driveMessage() {
        byte[] body = new byte[4 + 4 + 32];
        // 36 and 32 are the bytes that remain after index 4 and after index 8 of the 40-byte body.
        body[3] = 36;
        body[8] = 0x02;
        body[11] = 32;
        return new TransportMessage(new MessageHeader((byte) 1, (short) 1, (short) 0), body);
    }

    public void open() {
    }

    protected TransportMessage read() throws KeyManagerException {
        // Post-increment: the first call sees 0, and reads keeps counting the failing calls as
        // well.
        if (reads++ == 0) {
            return message;
        }
        throw new KeyManagerException(new EOFException());
    }

    public TransportMessage receive() throws KeyManagerException, IOException {
        // Recording comes after super.receive, so a receive that throws leaves no entry.
        TransportMessage m = super.receive();
        receivers.add(Thread.currentThread());
        received.add(m);
        return m;
    }

    public void send(TransportMessage m) {
        sent.add(m);
    }

    public void close() {
        closed = true;
    }

    public int getPort() {
        return 0;
    }

    public InetAddress getInetAddress() {
        return InetAddress.getLoopbackAddress();
    }
}

/*
 * Reads and writes connection messages over an accepted TLS socket. open must run first, because
 * it makes the buffered data stream that read uses and takes the output stream that send writes
 * to. Each call to read returns one TransportMessage, and the base class's receive and putBack sit
 * on top of it.
 */
package com.ibm.keymanager.transport.ssl;

import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.config.Config;
import com.ibm.keymanager.transport.MessageHeader;
import com.ibm.keymanager.transport.Transport;
import com.ibm.keymanager.transport.TransportMessage;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;

import javax.net.ssl.SSLSocket;

/**
 * A transport over an accepted TLS socket. A message is read as its
 * five-byte header, its four-byte big-endian length and the body.
 */
public class SslSocketTransport extends Transport {

    private final SSLSocket socket;
    private Config config;
    private DataInputStream in;
    private OutputStream out;

    /**
     * Makes the transport of an accepted socket.
     *
     * @param socket the accepted socket
     */
    public SslSocketTransport(SSLSocket socket) {
        this.socket = socket;
    }

    /**
     * Sets the configuration of the listener that accepted the socket.
     *
     * @param config the configuration
     */
    public void setConfig(Config config) {
        this.config = config;
    }

    /**
     * Buffering lets the small header and length reads below come from memory instead of from
     * separate socket reads.
     */
    public void open() throws IOException {
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = socket.getOutputStream();
    }

    protected TransportMessage read() throws KeyManagerException, IOException {
        // The first byte is read alone, so a connection closed between messages shows as -1 and
        // becomes a KeyManagerException around an EOFException; a stream that ends inside a
        // message makes readFully throw EOFException directly.
        int first = in.read();
        if (first == -1) {
            throw new KeyManagerException(new EOFException());
        }
        byte[] head = new byte[MessageHeader.SIZE];
        head[0] = (byte) first;
        in.readFully(head, 1, head.length - 1);

        byte[] lengthField = new byte[4];
        in.readFully(lengthField);
        // Big-endian: 00 00 01 00 gives 256 body bytes.
        int length = ((lengthField[0] & 0xFF) << 24) | ((lengthField[1] & 0xFF) << 16)
                   | ((lengthField[2] & 0xFF) << 8) | (lengthField[3] & 0xFF);
        byte[] body = new byte[length];
        in.readFully(body);

        // The length field is kept with the body, so the message writes it out again unchanged.
        return new TransportMessage(new MessageHeader(head), lengthField, body);
    }

    public void send(TransportMessage message) throws IOException {
        // Header, length field and body go out in one write, and flush pushes them out before send
        // returns.
        out.write(message.getMessage());
        out.flush();
    }

    public void close() throws IOException {
        // Closing the socket also closes the streams that open took from it.
        socket.close();
    }

    public int getPort() {
        return socket.getPort();
    }

    public InetAddress getInetAddress() {
        return socket.getInetAddress();
    }
}

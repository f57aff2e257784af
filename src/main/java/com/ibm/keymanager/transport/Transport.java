/*
 * Defines a message connection whose subclasses supply read, send, close and the peer's address,
 * while receive and putBack here add a replay of one message. When a put back is pending, receive
 * returns the last message it handed out; otherwise it reads a new message and remembers it. In
 * this way a dispatcher can read a connection and pass it on without the final owner losing the
 * first message.
 */
package com.ibm.keymanager.transport;

import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.transport.ssl.SslSocketTransport;

import java.io.IOException;
import java.net.InetAddress;

/**
 * One connection of the server: it receives and sends messages.
 * <P>
 * The connection handler reads the first message to see whom the
 * connection is for; {@link #putBack()} then keeps that message so the
 * next {@link #receive()} gives it again to the one the connection is
 * handed to.
 */
public abstract class Transport {

    /**
     * The message that receive returned most recently; a read that throws leaves the earlier one
     * in place.
     */
    private TransportMessage last;
    /**
     * Set by putBack and cleared by the next receive.
     */
    private boolean again;

    /**
     * Returns the transport of an accepted socket.
     *
     * @param transport the socket transport
     * @return the transport
     */
    public static Transport getInstance(SslSocketTransport transport) {
        // Returns the same object, only typed as Transport.
        return transport;
    }

    /**
     * Makes the connection ready to receive and send.
     *
     * @throws IOException if the connection cannot be used
     */
    public abstract void open() throws IOException;

    /**
     * Receives the next message, or the put back one.
     *
     * @return the message
     * @throws KeyManagerException when the peer has closed the connection
     * @throws IOException         if the message cannot be read
     */
    public TransportMessage receive() throws KeyManagerException, IOException {
        // A pending put back is served without touching the connection, and only once.
        if (again) {
            again = false;
            return last;
        }
        last = read();
        return last;
    }

    /**
     * Puts the last received message back: the next {@link #receive()}
     * gives it again.
     */
    public void putBack() {
        // Before any message has been received there is nothing to replay, so the flag stays
        // false; calling this twice still replays the message only once.
        again = last != null;
    }

    /**
     * Reads the next message from the connection.
     *
     * @return the message
     * @throws KeyManagerException when the peer has closed the connection
     * @throws IOException         if the message cannot be read
     */
    protected abstract TransportMessage read() throws KeyManagerException, IOException;

    /**
     * Sends a message.
     *
     * @param message the message
     * @throws IOException if the message cannot be sent
     */
    public abstract void send(TransportMessage message) throws IOException;

    /**
     * Closes the connection.
     *
     * @throws IOException if closing fails
     */
    public abstract void close() throws IOException;

    /**
     * Returns the port of the peer.
     *
     * @return the peer's port
     */
    public abstract int getPort();

    /**
     * Returns the address of the peer.
     *
     * @return the peer's address
     */
    public abstract InetAddress getInetAddress();
}

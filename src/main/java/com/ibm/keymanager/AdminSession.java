/*
 * Holds an administrator's connection so that the session can close it when it ends. A null
 * transport stands for the server console, and ending a console session does nothing.
 */
package com.ibm.keymanager;

import com.ibm.keymanager.transport.Transport;

import java.io.IOException;

/**
 * The session of an administrator: over a connection, or on the server's
 * console when there is no transport.
 */
public class AdminSession {

    private final Transport transport;

    /**
     * Makes the session of a connection.
     *
     * @param transport the administrator's connection, or null for the console
     */
    public AdminSession(Transport transport) {
        this.transport = transport;
    }

    /**
     * Ends the session: its connection, if any, is closed.
     */
    public void endSession() {
        if (transport != null) {
            try {
                // An IOException on close is swallowed, so endSession never throws, even for a
                // connection that has already failed.
                transport.close();
            } catch (IOException e) {
                // the connection is gone already
            }
        }
    }
}

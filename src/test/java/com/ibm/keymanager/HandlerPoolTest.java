/*
 * Checks how the handler pool hands out connection handlers and routes a connection by its reply
 * code. A drive connection ends at Logic, which receives the first message again; a code that
 * nobody serves closes the connection; the admin code is served only after it is registered.
 * OneMessageTransport carries one prepared message and records what was received, by whom, how
 * many reads were made and whether the connection was closed.
 */
package com.ibm.keymanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.keymanager.admin.cli.AdminCommandProcessor;
import com.ibm.keymanager.logic.Logic;
import com.ibm.keymanager.transport.ConnectionHandler;
import com.ibm.keymanager.transport.OneMessageTransport;

import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class HandlerPoolTest {

    /**
     * create hands back the same pool each time, as the first test asserts, so a code registered
     * in one test stays registered for the others in the same run.
     */
    private final HandlerPool pool = HandlerPool.create(null, null);

    @Test
    void eachConnectionGetsAFreshHandler() {
        ConnectionHandler first = pool.nextHandler();
        ConnectionHandler second = pool.nextHandler();
        assertNotSame(first, second);
        // Each handler is a thread that has not started yet; the caller sets its transport and
        // then starts it.
        assertEquals(Thread.State.NEW, second.getState());
        assertSame(pool, HandlerPool.create(null, null));
    }

    @Test
    void aDriveConnectionGoesThroughItsHandlerToLogicWhichReceivesTheFirstMessageAgain() {
        OneMessageTransport drive = new OneMessageTransport(OneMessageTransport.driveMessage());
        ConnectionHandler handler = pool.nextHandler();
        handler.setTransport(drive);
        handler.start(); // reads the first message, major type 0x1: handleReply(REPLY_CODE_1)

        // Polls for up to ten seconds until the transport has two receives: one by the handler
        // that routed the connection and one by its new owner.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            while (drive.received.size() < 2) {
                Thread.sleep(10);
            }
        });
        // The same object and a single read show that the second receive was the put back message,
        // not a new read.
        assertSame(drive.received.get(0), drive.received.get(1));
        assertEquals(1, drive.reads);
        assertInstanceOf(Logic.class, drive.receivers.get(1));
    }

    @Test
    void aConnectionNobodyServesIsClosed() throws Exception {
        OneMessageTransport other = new OneMessageTransport(OneMessageTransport.driveMessage());
        // No service is registered for this code, so the pool closes the connection.
        pool.handleReply(other, pool.getContext(), ConnectionHandler.REPLY_CODE_16);
        assertTrue(other.closed);
    }

    @Test
    void anAdminConnectionGoesToTheCommandProcessorOnceItsCodeIsRegistered() throws Exception {
        OneMessageTransport early = new OneMessageTransport(OneMessageTransport.driveMessage());
        pool.handleReply(early, pool.getContext(), ConnectionHandler.REPLY_CODE_17);
        assertTrue(early.closed);

        // Registering the code changes its route from closing the connection to the command
        // processor.
        pool.register(null, null, ConnectionHandler.REPLY_CODE_17);
        OneMessageTransport admin = new OneMessageTransport(OneMessageTransport.driveMessage());
        // the route reaches AdminCommandProcessor, whose static block stops at
        // AdminCommandProcessor.java:497 System.getProperty("")
        LinkageError stop = assertThrows(LinkageError.class,
                () -> pool.handleReply(admin, pool.getContext(), ConnectionHandler.REPLY_CODE_17));
        // The first failure to initialise the class is an ExceptionInInitializerError whose
        // cause's stack runs through the class, and a later one is a NoClassDefFoundError that
        // names it, so the test accepts either form.
        assertTrue(stop.toString().contains(AdminCommandProcessor.class.getName())
                || Arrays.stream(stop.getCause().getStackTrace())
                        .anyMatch(f -> f.getClassName().equals(AdminCommandProcessor.class.getName())));
        // The error escapes before the connection would be closed.
        assertFalse(admin.closed);
    }
}

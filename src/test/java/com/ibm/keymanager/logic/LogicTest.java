/*
 * Drives Logic, MessageWorker, ConnectionHandler and the server's shutdown through
 * OneMessageTransport, which is built with one drive message or with null and records what is sent
 * and which receivers register. Each drive request is followed until it reaches KeyHeader, found
 * in the stack of the failure that ended the thread, and no reply may be sent. HandlerPool.create
 * is called with and without a context to check that the pool serves drives with the context it
 * was given last. The shutdown test checks that AdminService.shutdown stops the drive's Logic and
 * a waiting handler before its audit write fails.
 */
package com.ibm.keymanager.logic;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.keymanager.HandlerPool;
import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerContext;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.admin.AdminService;
import com.ibm.keymanager.audit.Audit;
import com.ibm.keymanager.audit.xmllog.RotatingXmlLog;
import com.ibm.keymanager.transport.ConnectionHandler;
import com.ibm.keymanager.transport.OneMessageTransport;
import com.ibm.keymanager.transport.TransportMessage;

import java.io.EOFException;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class LogicTest {

    // the thread's uncaught failure, after it ended
    private static Throwable runToEnd(Thread thread) {
        AtomicReference<Throwable> stop = new AtomicReference<>();
        thread.setUncaughtExceptionHandler((t, e) -> stop.set(e));
        thread.start();
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> thread.join());
        return stop.get();
    }

    // KeyHeader.java:61 new BigInteger("") adds the blank length addend: the request gets that far
    private static boolean reachedKeyHeader(Throwable stop) {
        return Arrays.stream(stop.getStackTrace()).anyMatch(f -> f.getClassName().equals(KeyHeader.class.getName()));
    }

    // the Logic a drive's connection is handed to, through a handler of the pool
    private static Logic serve(OneMessageTransport drive) {
        ConnectionHandler handler = HandlerPool.create(null, null).nextHandler();
        handler.setTransport(drive);
        handler.start();
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            // Polled every ten milliseconds, within the ten-second bound.
            while (drive.receivers.size() < 2) {
                Thread.sleep(10);
            }
        });
        return (Logic) drive.receivers.get(1);
    }

    @Test
    void aDriveRequestGetsToTheKeyHeaderAndNoReplyIsSent() {
        OneMessageTransport drive = new OneMessageTransport(OneMessageTransport.driveMessage());
        // Logic runs here as a thread of its own, with no pool and no context.
        assertTrue(reachedKeyHeader(runToEnd(new Logic(drive, null))));
        assertTrue(drive.sent.isEmpty());
    }

    @Test
    void aWorkerTakesItsQueuedMessageToTheKeyHeader() {
        OneMessageTransport drive = new OneMessageTransport(null);
        MessageWorker worker = new MessageWorker(drive, null, new Logic(drive, null));
        // The body is queued before the worker starts, so the worker has work on its first pass.
        worker.getQueue().addLast(OneMessageTransport.driveMessage().getMessageBody());
        assertTrue(reachedKeyHeader(runToEnd(worker)));
        assertTrue(drive.sent.isEmpty());
    }

    @Test
    void anIdleWorkerEndsOnShutdown() {
        OneMessageTransport drive = new OneMessageTransport(null);
        MessageWorker worker = new MessageWorker(drive, null, new Logic(drive, null));
        worker.start();
        // shutdown must wake a worker waiting on an empty queue; the join shows the worker ended
        // within five seconds.
        worker.shutdown();
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> worker.join());
    }

    @Test
    void drivesAreServedWithTheContextHandedToThePoolAfterItWasMade() throws Exception {
        // The pool is first made without a context and then given one by a second create; the
        // Logic must then carry the later context.
        HandlerPool.create(null, null);
        // WorkerThread makes the context once the pool is listening, and hands it over
        KeyManagerContext context = new KeyManagerContext(null, KMSDebug.getInstance(), null, null, null, null, null);
        try {
            HandlerPool.create(context, null);
            assertSame(context, serve(new OneMessageTransport(OneMessageTransport.driveMessage())).params);
        } finally {
            // unregister runs even if the assertion fails, so the context does not carry into
            // later tests.
            context.unregister();
        }
    }

    @Test
    void theServersStopEndsTheHandlersAndTheDrivesLogicThenWritesTheQueuedAudit() throws Exception {
        Logic logic = serve(new OneMessageTransport(OneMessageTransport.driveMessage()));
        // read sleeps a minute and then ends the connection with EOF, which keeps a handler
        // waiting; the empty catch lets an interrupt cut the sleep short and go straight to the
        // EOF.
        OneMessageTransport idle = new OneMessageTransport(null) {
            protected TransportMessage read() throws KeyManagerException {
                try {
                    Thread.sleep(60000L);
                } catch (InterruptedException e) {
                }
                throw new KeyManagerException(new EOFException());
            }
        };
        ConnectionHandler waiting = HandlerPool.create(null, null).nextHandler();
        waiting.setTransport(idle);
        waiting.start();

        AdminService admin = new AdminService(null, null, Audit.getInstance(), null);
        // Audit.shutdown writes to the log, whose class stops at RotatingXmlLog.java:144 System.getProperty("")
        LinkageError stop = assertThrows(LinkageError.class, admin::shutdown);
        // The error is accepted if it names the log class itself or if its cause's stack passes
        // through that class, which covers both a first failed initialisation and a later
        // NoClassDefFoundError.
        assertTrue(stop.toString().contains(RotatingXmlLog.class.getName())
                || Arrays.stream(stop.getCause().getStackTrace())
                        .anyMatch(f -> f.getClassName().equals(RotatingXmlLog.class.getName())));

        // By the time shutdown reached the audit write, the drive's Logic had its run flag cleared
        // and the waiting handler had dropped its transport; the join shows that the handler's
        // thread also ended.
        assertFalse(logic.run);
        assertNull(waiting.getTransport());
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> waiting.join());
    }
}

package com.ibm.keymanager.logic;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.keymanager.transport.OneMessageTransport;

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

    private static boolean stoppedInKeyHeader(Throwable stop) {
        // KeyHeader.java:61 new BigInteger("") adds the blank length addend
        assertInstanceOf(NumberFormatException.class, stop);
        return Arrays.stream(stop.getStackTrace()).anyMatch(f -> f.getClassName().equals(KeyHeader.class.getName()));
    }

    @Test
    void everyDriveMessageStopsInTheKeyHeaderBeforeAnyReply() {
        OneMessageTransport drive = new OneMessageTransport(OneMessageTransport.driveMessage());
        assertTrue(stoppedInKeyHeader(runToEnd(new Logic(drive, null))));
        assertTrue(drive.sent.isEmpty());
        assertFalse(drive.closed);
    }

    @Test
    void aWorkerTakesItsQueuedMessageAndStopsAtTheSamePlace() {
        OneMessageTransport drive = new OneMessageTransport(null);
        MessageWorker worker = new MessageWorker(drive, null, new Logic(drive, null));
        worker.getQueue().addLast(OneMessageTransport.driveMessage().getMessageBody());
        assertTrue(stoppedInKeyHeader(runToEnd(worker)));
        assertTrue(worker.getQueue().isEmpty());
        assertTrue(drive.sent.isEmpty());
    }

    @Test
    void anIdleWorkerEndsOnShutdown() {
        OneMessageTransport drive = new OneMessageTransport(null);
        MessageWorker worker = new MessageWorker(drive, null, new Logic(drive, null));
        worker.start();
        worker.shutdown();
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> worker.join());
    }
}

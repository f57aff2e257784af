/*
 * Writes one batch of records into the current log file under the log's lock. It first turns the
 * records into XML text. It then finds the last closing tag and saves the bytes from there to the
 * end. It writes the records at that spot and puts the saved bytes back after them. It then
 * records the new file size, and when that size is past the maximum it rotates the file and starts
 * a fresh one. RotatingXmlLog holds the shared state used here: the file, its size and the lock.
 */
package com.ibm.keymanager.audit.xmllog;

import com.ibm.keymanager.KMSDebug;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Properties;

/**
 * Writes a batch of audit records to the audit log file of a
 * {@link RotatingXmlLog}. The records go inside the log's root element, just
 * ahead of its closing tag, so that the file stays the document that the log
 * created. Once the file is past its size, it is rotated and a new log file
 * is started.
 */
class FlushThread extends Thread {

    private final RotatingXmlLog log;
    private final Properties[] records;
    /**
     * Set at construction, so it marks when the batch was handed over, not when run writes it.
     */
    private final long startTime;

    /**
     * @param log     the log to write to
     * @param records the records to write, oldest first
     */
    FlushThread(RotatingXmlLog log, Properties[] records) {
        this.log = log;
        this.records = records;
        this.startTime = new Date().getTime();
    }

    /**
     * @return when this flush was made, in milliseconds
     */
    long getStartTime() {
        return startTime;
    }

    /**
     * Writes the records to the log file and rotates it when it is full.
     */
    public void run() {
        // The records are turned into XML text before the lock is taken, so other threads wait
        // only for the file work.
        String[] xml = RotatingXmlLog.xmlStringsOf(log, records);
        // The lock covers the whole write and any rotation. Two flushes therefore never splice
        // into the same file at once, and none writes to a file that is being rotated.
        synchronized (RotatingXmlLog.lockOf(log)) {
            try {
                File file = RotatingXmlLog.getLogFile();
                RandomAccessFile out = new RandomAccessFile(file, "rw");
                try {
                    // the records go ahead of the last closing tag: the root element's
                    long end = out.length();
                    // The scan starts two bytes from the end so that both reads stay inside the
                    // file. A file shorter than two bytes skips the scan.
                    long at = end - 2;
                    while (at >= 0) {
                        out.seek(at);
                        // The first "</" met going backward marks the start of the last closing
                        // tag.
                        if (out.read() == '<' && out.read() == '/') {
                            break;
                        }
                        at--;
                    }
                    // When no closing tag is found, the records are simply appended at the end and
                    // the saved tail is empty.
                    if (at < 0) {
                        at = end;
                    }
                    // Everything from the tag onward is saved so it can be written again after the
                    // records. For a file that ends in a six-byte closing tag and a newline, this
                    // is seven bytes.
                    byte[] closing = new byte[(int) (end - at)];
                    out.seek(at);
                    out.readFully(closing);
                    out.seek(at);
                    for (int i = 0; i < xml.length; i++) {
                        out.write((xml[i] + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
                    }
                    out.write(closing);
                    // The size is taken after the saved tail is written back, so it is the full
                    // file length.
                    RotatingXmlLog.setCurrentSize(out.length());
                } finally {
                    out.close();
                }
                // The check runs after the file is closed, so the rotation works on a closed file.
                // A size exactly equal to the maximum does not rotate.
                if (RotatingXmlLog.getCurrentSize() > RotatingXmlLog.getMaxFileSize()) {
                    RotatingXmlLog.rotateFile(log, file);
                    RotatingXmlLog.createLogFile(log);
                    File created = RotatingXmlLog.setLogFile(new File(RotatingXmlLog.getFilePath()));
                    RotatingXmlLog.setCurrentSize(created.length());
                }
            } catch (Exception e) {
                // Failures are only traced: nothing is thrown, and the thread ends.
                RotatingXmlLog.getDebug().trace(KMSDebug.AUDIT, getClass().getName(), "run", e);
            }
        }
    }
}

/*
 * Turns each java.util.logging record into one line of text, followed by the stack trace of any
 * exception attached to it.
 */
package com.ibm.keymanager.util.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats a trace record on one line: the time, the thread, the class and
 * method that wrote it, and the message, followed by the stack trace of any
 * exception that goes with it.
 */
public class LogFormatter extends Formatter {

    /**
     * SimpleDateFormat must not be used by several threads at once, which is why format is
     * synchronized.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public synchronized String format(LogRecord record) {
        StringBuffer sb = new StringBuffer();
        sb.append(dateFormat.format(new Date(record.getMillis())));
        // This is the thread that runs format, which matches the logging thread only when the
        // handler formats on the caller's thread.
        sb.append(" [").append(Thread.currentThread().getName()).append("] ");
        sb.append(record.getSourceClassName()).append(' ').append(record.getSourceMethodName());
        // formatMessage fills the record's parameters into its message, and the line separator
        // ends the line before any stack trace.
        sb.append(' ').append(formatMessage(record)).append(System.lineSeparator());
        if (record.getThrown() != null) {
            StringWriter sw = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(sw));
            sb.append(sw);
        }
        return sb.toString();
    }
}

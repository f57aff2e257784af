/*
 * Keeps one audit facility per process that decides, from the configuration, which events to audit
 * and writes their records to the rotating XML log. isOn reads the configuration set by init.
 * record turns each event into properties, queues it and drains the queue into the log as soon as
 * the log exists. shutdown drains whatever is left and waits for the log. All queue work happens
 * under the instance lock, so records keep their order across threads.
 */
package com.ibm.keymanager.audit;

import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.audit.xmllog.RotatingXmlLog;
import com.ibm.keymanager.config.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The audit facility of the key manager (one per process). The callers ask
 * {@link #isOn(String, String)} whether an event of a category and an outcome
 * is audited, and if so hand the event to {@link #record(AuditEvent)}, which
 * writes it to the XML audit log the server opens
 * ({@link RotatingXmlLog}).
 * <p>
 * Which events are audited comes from the configuration given to
 * {@link #init(Config)}: the value set for a category lists the outcomes
 * audited for it, separated by commas or blanks. A category the configuration
 * has no value for is not audited.
 * </p>
 */
public class Audit {

    private static final Audit instance = new Audit();

    /**
     * Null until init runs; until then isOn answers false for every event.
     */
    private Config config;

    // records made before the server opened the audit log, oldest first
    private final List held = new ArrayList();

    private Audit() {
    }

    /**
     * @return the audit facility of this process
     */
    public static Audit getInstance() {
        return instance;
    }

    /**
     * Takes the configuration that says which events are audited.
     *
     * @param config the key manager's configuration
     * @throws KeyManagerException not thrown here; kept for the callers
     */
    public synchronized void init(Config config) throws KeyManagerException {
        this.config = config;
    }

    /**
     * Tells whether events of a category that ended with an outcome are audited.
     *
     * @param category the kind of event
     * @param outcome  how it ended
     * @return true when the configuration's value for the category lists the outcome
     * @throws KeyManagerException when the configuration can't be read
     */
    public boolean isOn(String category, String outcome) throws KeyManagerException {
        Config c;
        synchronized (this) {
            // Only the reference is read under the lock, so the configuration lookup runs without
            // holding it and does not block record.
            c = config;
        }
        if (c == null) {
            return false;
        }
        Object value = c.get(category);
        if (value == null) {
            return false;
        }
        // Both comma and blank are delimiters, and empty tokens are skipped. For the value
        // "success, failure" and outcome "FAILURE", the tokens are "success" and "failure", and
        // the second matches regardless of case.
        StringTokenizer outcomes = new StringTokenizer(value.toString(), ", ");
        while (outcomes.hasMoreTokens()) {
            if (outcomes.nextToken().equalsIgnoreCase(outcome)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes an event to the audit log. An event recorded before the server
     * has opened the log is held, and written ahead of the next one once it is.
     *
     * @param event the event
     * @throws KeyManagerException not thrown here; kept for the callers
     */
    public synchronized void record(AuditEvent event) throws KeyManagerException {
        // Queued first in every case, so the held list alone decides what is written and in what
        // order.
        held.add(event.toProperties());
        RotatingXmlLog log = RotatingXmlLog.getInstance();
        if (log == null) {
            // With no log yet, the event stays held; the next record or shutdown writes it once
            // the log exists.
            return;
        }
        // Drains oldest first, with this event last; for example, two held records plus this one
        // are appended as three, in call order.
        while (!held.isEmpty()) {
            log.append((Properties) held.remove(0));
        }
    }

    /**
     * Writes every record still queued to the audit log and waits for the
     * writes to end.
     *
     * @throws KeyManagerException not thrown here; kept for the callers
     */
    public synchronized void shutdown() throws KeyManagerException {
        RotatingXmlLog log = RotatingXmlLog.getInstance();
        if (log == null) {
            // Without a log, held records are kept and nothing is flushed.
            return;
        }
        while (!held.isEmpty()) {
            log.append((Properties) held.remove(0));
        }
        log.flushAndWait();
    }
}

/*
 * Audit event for a key change: it carries the value the key was given as its attribute, and never
 * a target.
 */
package com.ibm.keymanager.audit;

/**
 * The audit event of a change to a key (for example to its protection).
 */
public class KeyAuditEvent extends AuditEvent {

    /**
     * @param origin    the object that did it
     * @param action    what was done (or the value before the change)
     * @param attribute the value the key was given
     * @param source    where the change came from
     * @param outcome   how it ended
     */
    public KeyAuditEvent(Object origin, String action, AuditAttribute attribute,
                         AuditSource source, AuditOutcome outcome) {
        // target is always null, so the record names the change only through action and attribute.
        super(origin, action, null, source, attribute, outcome);
    }
}

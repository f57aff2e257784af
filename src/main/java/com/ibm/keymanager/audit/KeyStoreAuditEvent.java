/*
 * Audit event for a key store or drive table entry, built from a target, a component name and a
 * success flag; it never has an attribute.
 */
package com.ibm.keymanager.audit;

/**
 * The audit event of a change to, or a look at, the key store or the drive
 * table.
 */
public class KeyStoreAuditEvent extends AuditEvent {

    /**
     * @param origin    the object that did it
     * @param action    what was done
     * @param target    the entry it was done to
     * @param logSource the component that did it
     * @param ok        true when it succeeded
     */
    public KeyStoreAuditEvent(Object origin, String action, String target, String logSource, boolean ok) {
        // logSource becomes an AuditSource and ok becomes an AuditOutcome, so callers pass only
        // plain values.
        super(origin, action, target, new AuditSource(logSource), null, new AuditOutcome(ok));
    }
}

/*
 * Wraps a success flag whose text, true or false, becomes the outcome property of an audit record.
 */
package com.ibm.keymanager.audit;

/**
 * Whether an audited action succeeded.
 */
public class AuditOutcome {

    private final boolean success;

    /**
     * @param success true when the action succeeded, false when it failed
     */
    public AuditOutcome(boolean success) {
        this.success = success;
    }

    /**
     * @return <code>true</code> or <code>false</code>, as it goes into the audit record
     */
    public String toString() {
        return String.valueOf(success);
    }
}

/*
 * Audit event for commands, with two ways to build it. One takes a source and an attribute but no
 * target. The other takes a target and a plain success flag but no source or attribute.
 */
package com.ibm.keymanager.audit;

/**
 * The audit event of a command: the server's start and stop, an
 * administrator's command, a key request served to a drive.
 */
public class CommandAuditEvent extends AuditEvent {

    /**
     * @param origin    the object that ran the command
     * @param action    the command
     * @param source    where the command came from
     * @param attribute the value the command was about
     * @param outcome   how it ended
     */
    public CommandAuditEvent(Object origin, String action, AuditSource source,
                             AuditAttribute attribute, AuditOutcome outcome) {
        // The target is always null here, so the record has no target property.
        super(origin, action, null, source, attribute, outcome);
    }

    /**
     * @param origin the object that ran the command
     * @param action the command
     * @param target what the command was about (for example a key alias)
     * @param ok     true when it succeeded
     */
    public CommandAuditEvent(Object origin, String action, String target, boolean ok) {
        // Source and attribute are null, so the record carries only component, action, target and
        // outcome.
        super(origin, action, target, null, null, new AuditOutcome(ok));
    }
}

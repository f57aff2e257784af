/*
 * Audit event for group changes. Its constructors never set an attribute. They differ in whether a
 * target is given, and in whether source and outcome come as objects or as a name and a flag.
 */
package com.ibm.keymanager.audit;

/**
 * The audit event of a change to the drive or key groups.
 */
public class GroupAuditEvent extends AuditEvent {

    /**
     * @param origin  the object that did it
     * @param action  what was done
     * @param source  where the change came from
     * @param outcome how it ended
     */
    public GroupAuditEvent(Object origin, String action, AuditSource source, AuditOutcome outcome) {
        // No target and no attribute, so only source and outcome describe the change.
        super(origin, action, null, source, null, outcome);
    }

    /**
     * @param origin  the object that did it
     * @param action  what was done
     * @param target  the group it was done to
     * @param source  where the change came from
     * @param outcome how it ended
     */
    public GroupAuditEvent(Object origin, String action, String target, AuditSource source,
                           AuditOutcome outcome) {
        super(origin, action, target, source, null, outcome);
    }

    /**
     * @param origin    the object that did it
     * @param action    what was done
     * @param logSource the component that did it
     * @param ok        true when it succeeded
     */
    public GroupAuditEvent(Object origin, String action, String logSource, boolean ok) {
        // The component name is wrapped in an AuditSource; a null logSource therefore leaves no
        // source property.
        super(origin, action, null, new AuditSource(logSource), null, new AuditOutcome(ok));
    }
}

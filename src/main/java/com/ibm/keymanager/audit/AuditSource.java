/*
 * Wraps the name of an event's origin; toString gives that name unchanged as the source property
 * of an audit record.
 */
package com.ibm.keymanager.audit;

/**
 * Where an audited action came from: the part of the key manager (or the
 * administrator's command interface) that raised the event.
 */
public class AuditSource {

    private final String name;

    /**
     * @param name name of the origin of the event
     */
    public AuditSource(String name) {
        // A null name is kept as it is, and then the record gets no source property, since
        // AuditEvent skips null values.
        this.name = name;
    }

    /**
     * @return the name of the origin, as it goes into the audit record
     */
    public String toString() {
        return name;
    }
}

/*
 * Collects the fields of one audited action when the event is built, plus a message and details
 * added later, and turns them into a Properties record in toProperties. The event time is taken
 * when the object is made, not when it is recorded. Subclasses only choose which of target, source
 * and attribute to fill. The record's event property is the subclass's simple name, for example
 * CommandAuditEvent. put drops null fields, so a record holds only the properties that have
 * values.
 */
package com.ibm.keymanager.audit;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

/**
 * An event of the audit log. Each kind of event (command, key store, key,
 * group) says what was done by whom and how it ended; {@link Audit#record}
 * writes it to the audit log as one record, made by {@link #toProperties()}:
 * one element per field that has a value.
 */
public abstract class AuditEvent {

    /**
     * Milliseconds since the epoch, fixed when the event is constructed.
     */
    private final long time = System.currentTimeMillis();
    private final String component;
    private final String action;
    private final String target;
    private final AuditSource source;
    private final AuditAttribute attribute;
    private final AuditOutcome outcome;
    private String message;
    /**
     * A raw list that holds Strings; toProperties casts each element back to String.
     */
    private final List details = new ArrayList();

    /**
     * @param origin    the object that raised the event; its class is recorded
     * @param action    what was done
     * @param target    what it was done to, or null
     * @param source    where the action came from, or null
     * @param attribute the value the action was about, or null
     * @param outcome   how it ended
     */
    protected AuditEvent(Object origin, String action, String target, AuditSource source,
                         AuditAttribute attribute, AuditOutcome outcome) {
        // Only the class name of origin is kept, so a null origin leaves no component property.
        this.component = origin == null ? null : origin.getClass().getName();
        this.action = action;
        this.target = target;
        this.source = source;
        this.attribute = attribute;
        this.outcome = outcome;
    }

    /**
     * Sets the message of the event (for example why it failed).
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Adds a detail to the event; the details are recorded in the order given.
     */
    public void addDetail(String detail) {
        details.add(detail);
    }

    /**
     * @return the record of this event for the audit log: a property per field
     *         that has a value, the property's name being the element's name
     */
    Properties toProperties() {
        Properties record = new Properties();
        put(record, "event", getClass().getSimpleName());
        // A new formatter is made on each call, since a SimpleDateFormat keeps mutable state. With
        // UTC set, a time of 0 becomes 1970-01-01T00:00:00.000Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        put(record, "time", format.format(new Date(time)));
        put(record, "component", component);
        put(record, "action", action);
        put(record, "target", target);
        put(record, "source", source == null ? null : source.toString());
        put(record, "attribute", attribute == null ? null : attribute.toString());
        put(record, "outcome", outcome == null ? null : outcome.toString());
        put(record, "message", message);
        // The details are joined into one property with "; " between them: the details a then b
        // give "a; b". With no details there is no detail property.
        if (!details.isEmpty()) {
            StringBuffer detail = new StringBuffer();
            for (int i = 0; i < details.size(); i++) {
                if (i > 0)
                    detail.append("; ");
                detail.append((String) details.get(i));
            }
            put(record, "detail", detail.toString());
        }
        return record;
    }

    /**
     * Null values are left out, because Properties, being a Hashtable, throws on a null value.
     */
    private static void put(Properties record, String name, String value) {
        if (value != null) {
            record.setProperty(name, value);
        }
    }
}

/*
 * Holds an optional name and a value, and turns them into one text for the attribute element of an
 * audit record; AuditEvent.toProperties calls toString to get it.
 */
package com.ibm.keymanager.audit;

/**
 * A value an audited action was about (for example the setting or the
 * protection it changed), with an optional name.
 */
public class AuditAttribute {

    private final String name;
    private final String value;

    /**
     * @param name  name of the attribute
     * @param value its value
     */
    public AuditAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * @param value the attribute's value, without a name
     */
    public AuditAttribute(String value) {
        this(null, value);
    }

    /**
     * @return <code>name=value</code>, or the value alone when there is no name
     */
    public String toString() {
        // With the name "mode" and the value "on" the text is mode=on. With no name it is just on.
        // A null value with no name then gives null, so the record gets no attribute element.
        if (name == null) {
            return value;
        }
        return name + "=" + value;
    }
}

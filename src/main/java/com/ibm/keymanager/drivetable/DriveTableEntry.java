/*
 * Holds one drive's name, world-wide name, deleted flag and attribute map. DriveTable creates,
 * changes and saves these entries, and toEntryString formats one for display.
 */
package com.ibm.keymanager.drivetable;

import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One drive of the drive table: its name (the drive's serial number), its
 * world-wide name, the attributes the administrator set, and whether it was
 * deleted.
 */
public class DriveTableEntry {

    private final String name;
    private byte[] wwName;
    private boolean deleted;
    /**
     * Kept in insertion order, so toEntryString and the file list attributes in the order they
     * were set; DriveTable changes this map directly through getAttributes.
     */
    private final Map attributes = new LinkedHashMap();

    DriveTableEntry(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @return true when the drive was deleted from the table
     */
    public boolean isDeleted() {
        return deleted;
    }

    void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * @return the world-wide name of the drive, or null when it is not known yet
     */
    public byte[] getWWName() {
        // The array itself is returned, not a copy.
        return wwName;
    }

    public void setWWName(byte[] wwName) {
        this.wwName = wwName;
    }

    Map getAttributes() {
        return attributes;
    }

    /**
     * Describes the entry on one line: its name and, when complete, its
     * world-wide name in hex (or "-") and its attributes as key=value.
     *
     * @param complete true to give the world-wide name and the attributes too
     * @return the description
     */
    public String toEntryString(boolean complete) {
        // For the name ABC, the world-wide name bytes 0x50 0x0A and the attribute k=v, the
        // complete text is ABC 500a k=v. When not complete, it is just ABC.
        StringBuffer buf = new StringBuffer(name);
        if (complete) {
            buf.append(' ').append(wwName == null ? "-" : HexFormat.of().formatHex(wwName));
            for (Iterator it = attributes.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                buf.append(' ').append(e.getKey()).append('=').append(e.getValue());
            }
        }
        return buf.toString();
    }
}

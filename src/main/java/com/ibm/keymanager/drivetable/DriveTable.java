/*
 * Keeps the known drives in memory, keyed by the text of their serial number, and mirrors every
 * change to a properties file. The constructor reads the file once. After that the map is the
 * working copy, and every method that changes it rewrites the whole file through write. Entries
 * are never removed: delete only marks them, and every lookup except fetchDriveEntry sees only
 * live entries. All public methods synchronize on the table, so reads, changes and rewrites of the
 * file run one at a time.
 */
package com.ibm.keymanager.drivetable;

import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.audit.Audit;
import com.ibm.keymanager.config.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The table of the drives the server knows, kept in a properties file.
 * <p>
 * A drive is known by its name, the text of its serial number. Drives are
 * added by the administrator, or by the server when a drive it does not know
 * asks for keys and the configuration lets it; a deleted drive stays in the
 * table, marked deleted, and counts as absent. Every change is written to the
 * file at once: entry <i>n</i> is kept as <code>n.name</code>,
 * <code>n.wwn</code> (hex), <code>n.deleted</code> and one
 * <code>n.attr.</code><i>key</i> per attribute.
 * </p>
 */
public class DriveTable {

    /** The file of the table when none is given: in the working directory. */
    static final String FILE_NAME = "drivetable.properties";

    /**
     * The file read at construction and rewritten on every change; a sibling file with .new added
     * to its name is used while writing.
     */
    private final File file;

    // the entries by name, in the order they were added
    private final Map entries = new LinkedHashMap();

    private DriveTable(File file) throws KeyManagerException {
        this.file = file;
        // A missing file gives an empty table, and the first write creates the file.
        read();
    }

    /**
     * Reads the drive table kept in a file.
     *
     * @param config   the configuration of the server
     * @param audit    the audit facility
     * @param location the path (a String or a File) of the table's file; null for
     *                 {@value #FILE_NAME} in the working directory
     * @return the drive table
     * @throws KeyManagerException when the file can't be read
     */
    public static DriveTable getInstance(Config config, Audit audit, Object location)
            throws KeyManagerException {
        // The location becomes a path through toString, so a String and a File both work. Each
        // call reads the file anew and gives a separate table.
        return new DriveTable(new File(location == null ? FILE_NAME : location.toString()));
    }

    /**
     * @param serial the serial number of a drive
     * @param ref    not used
     * @return the entry of the drive, deleted or not, or null when the table has none
     */
    public synchronized DriveTableEntry fetchDriveEntry(byte[] serial, Object ref) {
        // The serial bytes become the name through the platform's default charset, the same way
        // createDriveEntry names drives. Deleted entries are returned too, so callers must check
        // isDeleted.
        return (DriveTableEntry) entries.get(new String(serial));
    }

    /**
     * Makes the entry of a drive that is not in the table; {@link #saveDriveEntry}
     * puts it in.
     *
     * @param wwn    the world-wide name of the drive
     * @param serial the serial number of the drive
     * @param ref    not used
     * @return the new entry
     * @throws KeyManagerException when the table has the drive already
     */
    public synchronized DriveTableEntry createDriveEntry(byte[] wwn, byte[] serial, Object ref)
            throws KeyManagerException {
        String name = new String(serial);
        // Only a live entry blocks creation. A deleted drive of the same name can be created
        // again, and saving the new entry replaces the deleted one.
        if (live(name) != null)
            throw new KeyManagerException(name);
        DriveTableEntry entry = new DriveTableEntry(name);
        entry.setWWName(wwn);
        // The entry is not yet in the table. Until saveDriveEntry is called, fetchDriveEntry still
        // gives null or the old deleted entry.
        return entry;
    }

    /**
     * Puts an entry in the table, in place of any of the same name, and writes the table.
     *
     * @param entry the entry
     * @throws KeyManagerException when the file can't be written
     */
    public synchronized void saveDriveEntry(DriveTableEntry entry) throws KeyManagerException {
        // Putting a name that is already in the map keeps its old place in the insertion order, so
        // a replaced entry keeps its number in the file.
        entries.put(entry.getName(), entry);
        write();
    }

    /**
     * @return the entries that are not deleted
     */
    public synchronized List list() {
        // The list is new, but the entries in it are the table's own objects, so changing them
        // changes the table.
        List result = new ArrayList();
        for (Iterator it = entries.values().iterator(); it.hasNext();) {
            DriveTableEntry entry = (DriveTableEntry) it.next();
            if (!entry.isDeleted())
                result.add(entry);
        }
        return result;
    }

    /**
     * @param name the name of a drive
     * @return the entries not deleted whose name is that one
     */
    public synchronized List find(String name) {
        List result = new ArrayList();
        // Names are unique keys, so the result holds at most one entry.
        DriveTableEntry entry = live(name);
        if (entry != null)
            result.add(entry);
        return result;
    }

    /**
     * Adds a drive with its attributes and writes the table.
     *
     * @param name       the name of the drive
     * @param attributes its attributes, or null
     * @return the new entry
     * @throws KeyManagerException when the table has the drive already, or the file can't be written
     */
    public synchronized DriveTableEntry add(String name, Map attributes) throws KeyManagerException {
        if (live(name) != null)
            throw new KeyManagerException(name);
        DriveTableEntry entry = new DriveTableEntry(name);
        // The entries of the given map are copied into the entry's own attribute map.
        if (attributes != null)
            entry.getAttributes().putAll(attributes);
        saveDriveEntry(entry);
        return entry;
    }

    /**
     * Sets attributes of a drive and writes the table.
     *
     * @param name       the name of the drive
     * @param attributes the attributes to set
     * @throws KeyManagerException when the table has no such drive, or the file can't be written
     */
    public synchronized void update(String name, Map attributes) throws KeyManagerException {
        // Throws for an unknown or deleted drive before anything is changed.
        DriveTableEntry entry = known(name);
        // New keys are added and existing ones replaced, while keys not given stay. With null
        // attributes the file is still rewritten.
        if (attributes != null)
            entry.getAttributes().putAll(attributes);
        write();
    }

    /**
     * Marks a drive deleted and writes the table.
     *
     * @param name the name of the drive
     * @throws KeyManagerException when the table has no such drive, or the file can't be written
     */
    public synchronized void delete(String name) throws KeyManagerException {
        // Deleting a drive that is already deleted throws, because it counts as absent. The entry
        // and its attributes stay and are written with deleted=true.
        known(name).setDeleted(true);
        write();
    }

    private DriveTableEntry live(String name) {
        DriveTableEntry entry = (DriveTableEntry) entries.get(name);
        // Hides deleted entries, so every caller treats them as absent.
        return entry == null || entry.isDeleted() ? null : entry;
    }

    private DriveTableEntry known(String name) throws KeyManagerException {
        DriveTableEntry entry = live(name);
        if (entry == null)
            throw new KeyManagerException(name);
        return entry;
    }

    private void read() throws KeyManagerException {
        if (!file.exists())
            return;
        Properties p = new Properties();
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                p.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new KeyManagerException(e.toString(), e);
        }
        // the keys of each entry, by its number
        TreeMap byNumber = new TreeMap();
        for (Iterator it = p.stringPropertyNames().iterator(); it.hasNext();) {
            String key = (String) it.next();
            // The number is the text before the first dot, and the field name is the rest:
            // 3.attr.mode gives entry 3 and field attr.mode.
            int dot = key.indexOf('.');
            // Integer keys sort 2 before 10, whereas text would put "10" first, so the entries
            // come back in numeric order.
            Integer n = Integer.valueOf(key.substring(0, dot));
            Map fields = (Map) byNumber.get(n);
            if (fields == null)
                byNumber.put(n, fields = new TreeMap());
            fields.put(key.substring(dot + 1), p.getProperty(key));
        }
        for (Iterator it = byNumber.values().iterator(); it.hasNext();) {
            Map fields = (Map) it.next();
            DriveTableEntry entry = new DriveTableEntry((String) fields.get("name"));
            String wwn = (String) fields.get("wwn");
            if (wwn != null)
                entry.setWWName(HexFormat.of().parseHex(wwn));
            // A missing deleted field reads as false, since Boolean.parseBoolean(null) is false.
            entry.setDeleted(Boolean.parseBoolean((String) fields.get("deleted")));
            for (Iterator f = fields.entrySet().iterator(); f.hasNext();) {
                Map.Entry field = (Map.Entry) f.next();
                String key = (String) field.getKey();
                // The five-character prefix attr. is cut off. Values read back are always Strings,
                // whatever type they had before they were written.
                if (key.startsWith("attr."))
                    entry.getAttributes().put(key.substring(5), field.getValue());
            }
            // Entries are added in numeric order, so the map's order matches the numbering in the
            // file.
            entries.put(entry.getName(), entry);
        }
    }

    // Writes the whole table to a new file that then takes the place of the old one.
    private void write() throws KeyManagerException {
        Properties p = new Properties();
        // Numbers are given afresh from 0, in map order, on every write, so they are positions and
        // not lasting ids.
        int n = 0;
        for (Iterator it = entries.values().iterator(); it.hasNext(); n++) {
            DriveTableEntry entry = (DriveTableEntry) it.next();
            p.setProperty(n + ".name", entry.getName());
            if (entry.getWWName() != null)
                p.setProperty(n + ".wwn", HexFormat.of().formatHex(entry.getWWName()));
            p.setProperty(n + ".deleted", String.valueOf(entry.isDeleted()));
            for (Iterator a = entry.getAttributes().entrySet().iterator(); a.hasNext();) {
                Map.Entry attr = (Map.Entry) a.next();
                // Values of any type are written as their String.valueOf text.
                p.setProperty(n + ".attr." + attr.getKey(), String.valueOf(attr.getValue()));
            }
        }
        // The table goes to the .new file first and only then replaces the file, so a failed store
        // leaves the old file whole.
        File tmp = new File(file.getPath() + ".new");
        try {
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                p.store(out, null);
            } finally {
                out.close();
            }
            // REPLACE_EXISTING lets the move overwrite the table written before.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new KeyManagerException(e.toString(), e);
        }
    }
}

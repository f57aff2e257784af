/*
 * Checks Audit's per-category switches, read from an audit properties file, and what each kind of
 * audit event writes into its Properties record. auditWith writes the settings, loads them into a
 * Config and initialises Audit from that Config, so each test sees only the settings it wrote. One
 * test records an event and expects the call to end in a LinkageError raised from the log class.
 */
package com.ibm.keymanager.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.keymanager.config.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuditTest {

    /**
     * init is called on every use with the new config, so the switches come from this test's file
     * and not from an earlier test's.
     */
    private static Audit auditWith(Path dir, String settings) throws Exception {
        Path file = dir.resolve("audit.properties");
        Files.writeString(file, settings);
        Config config = Config.getInstance("");
        config.init(file.toString());
        Audit audit = Audit.getInstance();
        audit.init(config);
        return audit;
    }

    @Test
    void aRecordedEventStopsWhereTheLogsStaticBlockStops(@TempDir Path dir) throws Exception {
        // The value lists the outcomes recorded for the category, split by commas, with spaces
        // allowed around them.
        Audit audit = auditWith(dir, "command = success, failure\n");
        assertTrue(audit.isOn("command", "success"));

        CommandAuditEvent event = new CommandAuditEvent(this, "start", new AuditSource("server"),
                new AuditAttribute("server", "port"), new AuditOutcome(true));
        // RotatingXmlLog.java:144 System.getProperty("") in its static block
        LinkageError stop = assertThrows(LinkageError.class, () -> audit.record(event));
        // The first use of a class whose static initialiser throws gives
        // ExceptionInInitializerError; later uses in the same JVM give NoClassDefFoundError
        // instead, so either error is accepted, depending on test order.
        if (stop instanceof ExceptionInInitializerError) {
            assertInstanceOf(IllegalArgumentException.class, stop.getCause());
        } else {
            assertInstanceOf(NoClassDefFoundError.class, stop);
        }
    }

    @Test
    void anEventIsOnOnlyForTheOutcomesItsCategoryLists(@TempDir Path dir) throws Exception {
        Audit audit = auditWith(dir, "keystore = failure\n");

        // An outcome not listed for a category is off, and so is a category that the file does not
        // mention at all.
        assertTrue(audit.isOn("keystore", "failure"));
        assertFalse(audit.isOn("keystore", "success"));
        assertFalse(audit.isOn("group", "failure"));
    }

    @Test
    void eachKindOfEventBecomesOneRecord() {
        // The record names the event by its simple class name and the component by the class of
        // the first argument, which here is this test.
        KeyAuditEvent key = new KeyAuditEvent(this, "protect", new AuditAttribute("new"),
                new AuditSource("admin"), new AuditOutcome(false));
        key.addDetail("first");
        key.addDetail("second");
        Properties record = key.toProperties();
        assertEquals("KeyAuditEvent", record.getProperty("event"));
        assertEquals(getClass().getName(), record.getProperty("component"));
        assertEquals("new", record.getProperty("attribute"));
        assertEquals("false", record.getProperty("outcome"));
        // Details are joined in the order they were added, with a semicolon and a space between
        // them.
        assertEquals("first; second", record.getProperty("detail"));

        KeyStoreAuditEvent store = new KeyStoreAuditEvent(this, "import", "alias1", "server", true);
        store.setMessage("done");
        record = store.toProperties();
        assertEquals("alias1", record.getProperty("target"));
        assertEquals("server", record.getProperty("source"));
        assertEquals("done", record.getProperty("message"));

        // An attribute with both a name and a value is written as name=value.
        assertEquals("group=g1", new CommandAuditEvent(this, "set", new AuditSource("admin"),
                new AuditAttribute("group", "g1"), new AuditOutcome(true)).toProperties().getProperty("attribute"));
        // A group event has no target, so the key is absent from the record rather than present
        // with an empty value.
        assertFalse(new GroupAuditEvent(this, "list", "admin", true).toProperties().containsKey("target"));
    }
}

/*
 * Checks how DriveTable stores drives in a file in a temporary folder. Entries made on the server
 * path, with createDriveEntry and saveDriveEntry looked up by serial, and on the admin path, with
 * add, update and delete by name, must come back from a second table read from the same file. The
 * first two getInstance arguments are null throughout, so only the file is involved.
 */
package com.ibm.keymanager.drivetable;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.keymanager.KeyManagerException;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DriveTableTest {

    /**
     * The serial is the byte form of a name later passed to add, so the server path and the admin
     * path refer to the same drive.
     */
    private static final byte[] SERIAL = "000001234567".getBytes();
    private static final byte[] WWN = { 0x50, 0x05, 0x07, 0x63, 0, 0, 0, 1 };

    @Test
    void drivesTheServerAndTheAdminAddAreReadBackFromTheFile(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("drives.properties");
        DriveTable table = DriveTable.getInstance(null, null, file.toString());

        // as Logic does for a drive it does not know
        assertNull(table.fetchDriveEntry(SERIAL, null));
        // createDriveEntry only builds the entry; saveDriveEntry stores it, and the reread shows
        // it reached the file.
        table.saveDriveEntry(table.createDriveEntry(WWN, SERIAL, null));
        table.add("ABCDEFGHIJKL", Map.of("cert", "one"));
        // update replaces the attribute's value, so the reread finds cert=two.
        table.update("ABCDEFGHIJKL", Map.of("cert", "two"));

        DriveTable reread = DriveTable.getInstance(null, null, file.toString());
        assertArrayEquals(WWN, reread.fetchDriveEntry(SERIAL, null).getWWName());
        assertEquals(2, reread.list().size());
        DriveTableEntry admin = (DriveTableEntry) reread.find("ABCDEFGHIJKL").get(0);
        // With true the entry string adds the attributes after a dash; with false it is the name
        // alone.
        assertEquals("ABCDEFGHIJKL - cert=two", admin.toEntryString(true));
        assertEquals("ABCDEFGHIJKL", admin.toEntryString(false));
    }

    @Test
    void aDeletedDriveStaysMarkedAndMayBeAddedAgain(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("drives.properties");
        DriveTable table = DriveTable.getInstance(null, null, file.toString());
        table.add("000001234567", null);
        // delete marks the drive rather than removing it. After a reread, fetchDriveEntry still
        // finds the drive, flagged as deleted, while list and find leave it out.
        table.delete("000001234567");

        DriveTable reread = DriveTable.getInstance(null, null, file.toString());
        assertTrue(reread.fetchDriveEntry(SERIAL, null).isDeleted());
        assertTrue(reread.list().isEmpty());
        assertTrue(reread.find("000001234567").isEmpty());
        // A deleted serial may be created again, and it counts in list once more.
        reread.saveDriveEntry(reread.createDriveEntry(WWN, SERIAL, null));
        assertEquals(1, reread.list().size());
    }

    @Test
    void knownNamesAreRefusedToAddAndUnknownOnesToChange(@TempDir Path dir) throws Exception {
        DriveTable table = DriveTable.getInstance(null, null, dir.resolve("drives.properties").toString());
        table.add("000001234567", null);

        assertThrows(KeyManagerException.class, () -> table.add("000001234567", null));
        // createDriveEntry refuses a serial whose name was already added through add, so both
        // paths check against the same entries.
        assertThrows(KeyManagerException.class, () -> table.createDriveEntry(WWN, SERIAL, null));
        // update and delete both refuse a name that was never added.
        assertThrows(KeyManagerException.class, () -> table.update("ABCDEFGHIJKL", Map.of()));
        assertThrows(KeyManagerException.class, () -> table.delete("ABCDEFGHIJKL"));
    }
}

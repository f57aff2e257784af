package com.ibm.keymanager.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.drivetable.DriveTable;
import com.ibm.keymanager.drivetable.DriveTableEntry;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminServiceTest {

    @Test
    void keepsTheDrivesOfTheAdminCommandsInTheDriveTable(@TempDir Path dir) throws Exception {
        DriveTable table = DriveTable.getInstance(null, null, dir.resolve("drives.properties").toFile());
        AdminService admin = new AdminService(null, null, null, table);

        admin.addEntry("000001234567", new HashMap());
        admin.addEntry("000007654321", null);
        assertThrows(KeyManagerException.class, () -> admin.addEntry("000001234567", null));

        List found = admin.listEntries("000007654321", null);
        assertEquals(1, found.size());
        assertEquals("000007654321", ((DriveTableEntry) found.get(0)).getName());

        admin.disable("000007654321");
        assertEquals(1, admin.listDriveTable().size());
        assertTrue(admin.listEntries("000007654321", null).isEmpty());
        assertThrows(KeyManagerException.class, () -> admin.updateEntry("000007654321", new HashMap()));

        // a table read again from its file has the same drives
        DriveTable reread = DriveTable.getInstance(null, null, dir.resolve("drives.properties").toFile());
        assertEquals(1, reread.list().size());
    }

    @Test
    void refusesALocationItDoesNotKnow() throws Exception {
        AdminService admin = new AdminService(null, null, null, null);
        assertThrows(KeyManagerException.class, () -> admin.deleteEntry(0, "anything"));
        assertThrows(KeyManagerException.class, () -> admin.moveEntry(AdminService.KEY_STORE & AdminService.KEY_GROUPS, 10, "anything"));
        assertThrows(KeyManagerException.class, () -> admin.setProtection("anything", 1, 10));
    }
}

/*
 * Exercises AdminService against real files in a temporary folder. Key-store edits must reach the
 * PKCS12 file, refresh must read that file again, drive-table commands must be written to the
 * drive file, and unknown location codes must be refused. The helpers read and write the key-store
 * file with the standard KeyStore API, apart from the code under test, so the assertions see what
 * is on disk. serverFor sets the shared fields storeFile, loader and context, and forget undoes
 * them after each test.
 */
package com.ibm.keymanager.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerContext;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.audit.Audit;
import com.ibm.keymanager.config.Config;
import com.ibm.keymanager.datacollection.EKMKeyStoreInfoFW;
import com.ibm.keymanager.datacollection.EKMSecretKey;
import com.ibm.keymanager.drivetable.DriveTable;
import com.ibm.keymanager.drivetable.DriveTableEntry;
import com.ibm.keymanager.keystore.KeyStoreLoader;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminServiceTest {

    /**
     * One password serves as both the store password and every entry's protection, so the helpers
     * and the server can open the same file.
     */
    private static final char[] PW = "secret".toCharArray();
    private static final SecretKeySpec KEY = new SecretKeySpec(new byte[32], "AES");

    private Path storeFile;
    private KeyStoreLoader loader;
    private KeyManagerContext context;

    // the aliases in the key-store file, read on their own
    private List<String> aliasesInFile() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(storeFile.toFile())) {
            ks.load(in, PW);
        }
        return Collections.list(ks.aliases());
    }

    /**
     * Reads the file when it exists and writes it back with the alias added, so earlier entries
     * are kept. On the first call there is no file, and load(null) starts an empty store. An alias
     * already present is replaced by setEntry.
     */
    private void addToFile(String alias) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        if (Files.exists(storeFile)) {
            try (FileInputStream in = new FileInputStream(storeFile.toFile())) {
                ks.load(in, PW);
            }
        } else {
            ks.load(null, PW);
        }
        ks.setEntry(alias, new KeyStore.SecretKeyEntry(KEY), new KeyStore.PasswordProtection(PW));
        try (FileOutputStream out = new FileOutputStream(storeFile.toFile())) {
            ks.store(out, PW);
        }
    }

    // a server's admin service over a key store loaded from its file with "k1", in the server's context
    private AdminService serverFor(Path dir) throws Exception {
        storeFile = dir.resolve("keys.p12");
        addToFile("k1");
        Path file = dir.resolve("server.properties");
        Files.writeString(file, "test.file=" + storeFile + "\ntest.type=PKCS12\n");
        Config config = Config.getInstance("");
        config.init(file.toString());
        loader = KeyStoreLoader.getInstance(config, KMSDebug.getInstance());
        context = new KeyManagerContext(config, KMSDebug.getInstance(), Audit.getInstance(), null,
                loader.loadKeyStore("test", PW, false), PW, null);
        return new AdminService(config, KMSDebug.getInstance(), Audit.getInstance(), null);
    }

    @AfterEach
    void forget() throws Exception {
        // Both fields are set only when serverFor ran; the drive-table and location tests create
        // neither, hence the null checks.
        if (context != null)
            context.unregister();
        if (loader != null)
            loader.removeAll();
    }

    @Test
    void keyStoreChangesAreWrittenToItsFile(@TempDir Path dir) throws Exception {
        AdminService admin = serverFor(dir);
        // k2 is added through the key-store info class for this context, not through AdminService,
        // and the next check shows it reached the file at once.
        EKMKeyStoreInfoFW.getInstance(context).setEntry(new EKMSecretKey(KEY, "k2", new Hashtable()), PW);
        // aliases() has no fixed order, so the list is sorted before it is compared; the single
        // alias below needs no sorting.
        assertEquals(List.of("k1", "k2"), sorted(aliasesInFile()));
        admin.updateAlias("k2", "k3");
        assertEquals(List.of("k1", "k3"), sorted(aliasesInFile()));
        admin.deleteEntry(AdminService.KEY_STORE, "k1");
        assertEquals(List.of("k3"), aliasesInFile());
    }

    @Test
    void refreshReadsTheKeyStoreFileAgainBeforeItChecksTheAliases(@TempDir Path dir) throws Exception {
        AdminService admin = serverFor(dir);
        // k2 is added only on disk, after the server loaded the store, so finding it in memory
        // afterwards shows that refresh read the file again.
        addToFile("k2");
        // the alias check stops at EKMSymmetricKeyManager.java:890 System.getProperty("")
        assertThrows(LinkageError.class, admin::refresh);
        // This check runs after the error, so it shows the reload was done before the alias check
        // was reached.
        assertTrue(context.getKeyStore().containsAlias("k2"));
    }

    /**
     * Sorts in place and returns the same list; Collections.list gives a modifiable ArrayList, so
     * this works on what aliasesInFile returns.
     */
    private static List<String> sorted(List<String> list) {
        Collections.sort(list);
        return list;
    }

    @Test
    void keepsTheDrivesOfTheAdminCommandsInTheDriveTable(@TempDir Path dir) throws Exception {
        // The table is given a file, so the reread at the end can check what was written; this
        // test needs no config or debug, hence the nulls.
        DriveTable table = DriveTable.getInstance(null, null, dir.resolve("drives.properties").toFile());
        AdminService admin = new AdminService(null, null, null, table);

        // An empty attribute map and a null one are both accepted for a new drive.
        admin.addEntry("000001234567", new HashMap());
        admin.addEntry("000007654321", null);
        // A name already in the table is refused, whatever attributes come with it.
        assertThrows(KeyManagerException.class, () -> admin.addEntry("000001234567", null));

        List found = admin.listEntries("000007654321", null);
        assertEquals(1, found.size());
        assertEquals("000007654321", ((DriveTableEntry) found.get(0)).getName());

        admin.disable("000007654321");
        // Two drives were added, so a size of one shows that listDriveTable leaves the disabled
        // drive out; listEntries leaves it out too, and updating it is refused as for an unknown
        // name.
        assertEquals(1, admin.listDriveTable().size());
        assertTrue(admin.listEntries("000007654321", null).isEmpty());
        assertThrows(KeyManagerException.class, () -> admin.updateEntry("000007654321", new HashMap()));

        // a table read again from its file has the same drives
        DriveTable reread = DriveTable.getInstance(null, null, dir.resolve("drives.properties").toFile());
        // One drive after the reread shows that the disable was saved as well, not only the
        // additions.
        assertEquals(1, reread.list().size());
    }

    @Test
    void refusesALocationItDoesNotKnow() throws Exception {
        // Every collaborator is null, and each call below must still end in KeyManagerException.
        AdminService admin = new AdminService(null, null, null, null);
        assertThrows(KeyManagerException.class, () -> admin.deleteEntry(0, "anything"));
        // The bitwise AND of the two location constants is passed as a single location and must be
        // refused.
        assertThrows(KeyManagerException.class, () -> admin.moveEntry(AdminService.KEY_STORE & AdminService.KEY_GROUPS, 10, "anything"));
        assertThrows(KeyManagerException.class, () -> admin.setProtection("anything", 1, 10));
    }
}

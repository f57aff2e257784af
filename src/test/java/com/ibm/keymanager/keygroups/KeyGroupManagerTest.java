/*
 * Checks KeyGroupManager and KeyGroupAdmin over a PKCS12 store holding two keys. With no groups
 * defined, an alias resolves straight to its key-store key, while group edits, saving and parsing
 * are held to the outcomes the store code gives now. managerFor writes the store file, points the
 * config at it, loads it through KeyStoreLoader and initialises a manager with Audit; forget drops
 * the loaded stores after each test. The config field is kept so that a test can reach the
 * KeyGroupStore built from the same settings.
 */
package com.ibm.keymanager.keygroups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.audit.Audit;
import com.ibm.keymanager.config.Config;
import com.ibm.keymanager.keygroups.store.KeyGroupStore;
import com.ibm.keymanager.keystore.KeyStoreLoader;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.DOMException;

class KeyGroupManagerTest {

    private static final char[] PW = "secret".toCharArray();
    /**
     * The two keys have different bytes, so a lookup that returned the wrong entry would fail the
     * equality check.
     */
    private static final SecretKeySpec K1 = new SecretKeySpec(new byte[32], "AES");
    private static final SecretKeySpec K2 = new SecretKeySpec(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
            14, 15, 16 }, "AES");

    private KeyStoreLoader loader;
    private Config config;

    // groups over a loaded key store holding K1 and K2
    private KeyGroupManager managerFor(Path dir) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, PW);
        ks.setEntry("k1", new KeyStore.SecretKeyEntry(K1), new KeyStore.PasswordProtection(PW));
        ks.setEntry("k2", new KeyStore.SecretKeyEntry(K2), new KeyStore.PasswordProtection(PW));
        Path store = dir.resolve("keys.p12");
        try (FileOutputStream out = new FileOutputStream(store.toFile())) {
            ks.store(out, PW);
        }
        Path file = dir.resolve("server.properties");
        Files.writeString(file, "test.file=" + store + "\n");
        config = Config.getInstance("");
        config.init(file.toString());
        loader = KeyStoreLoader.getInstance(config, KMSDebug.getInstance());
        // The returned KeyStore is not kept here; the loader holds it until forget calls
        // removeAll.
        loader.loadKeyStore("test", PW, false);
        KeyGroupManager manager = new KeyGroupManager();
        manager.init(config, Audit.getInstance());
        return manager;
    }

    @AfterEach
    void forget() {
        if (loader != null)
            loader.removeAll();
    }

    @Test
    void aGroupIsMadeUnderTheStoresRootElementWhoseNameIsBlankAndStops(@TempDir Path dir) throws Exception {
        KeyGroupAdmin admin = new KeyGroupAdmin(managerFor(dir));
        // KeyGroupManager.root: createElement of KeyGroupStore's hidden root name
        DOMException stop = assertThrows(DOMException.class, () -> admin.addGroup("g"));
        // The code checked is the standard DOM code for a name that is not a legal XML name.
        assertEquals(DOMException.INVALID_CHARACTER_ERR, stop.code);
    }

    @Test
    void withoutGroupsAnAliasGivesItsKeyStoreKeyAndUnknownGroupsAreRefused(@TempDir Path dir) throws Exception {
        KeyGroupManager manager = managerFor(dir);
        KeyGroupAdmin admin = new KeyGroupAdmin(manager);
        // getKey wraps the entry; the wrapper's own getKey gives the key stored under k1, and an
        // unknown alias gives null rather than an error.
        assertEquals(K1, manager.getKey("k1", PW).getKey());
        assertTrue(manager.getKey("k1", PW).isUsable());
        assertNull(manager.getKey("nothing", PW));
        // With no groups, the DKI cache maps an alias to itself.
        assertEquals("k2", manager.getDkiCache().get("k2"));

        // Each group edit names a group h that was never made, and each must be refused with
        // KeyManagerException.
        assertThrows(KeyManagerException.class, () -> admin.addAlias("h", "k2", null, true, null, null, null, null, null));
        assertThrows(KeyManagerException.class, () -> admin.removeAliasFromGroup("k2", "h"));
        assertThrows(KeyManagerException.class, () -> admin.deleteGroup("h"));
    }

    @Test
    void theStoreHasNoDocumentAndSavingStops(@TempDir Path dir) throws Exception {
        // Both checks go through the store that KeyGroupStore.getInstance gives for this config:
        // it holds no document, and saving through the admin is refused with KeyManagerException.
        KeyGroupAdmin admin = new KeyGroupAdmin(managerFor(dir));
        // KeyGroupStore:209 new URL("") leaves the store without a document
        assertNull(KeyGroupStore.getInstance(config, Audit.getInstance()).getDocument());
        // KeyGroupStore:240 getBytes("") refuses the blank charset name
        assertThrows(KeyManagerException.class, admin::saveKeyGroupDataStore);
    }

    @Test
    void aTruncatedStoreIsRefusedNotReadAsAnEmptyOne(@TempDir Path dir) throws Exception {
        // managerFor is called only for its setup; its result is unused, and parseDocument is
        // static and takes the bytes directly.
        managerFor(dir);
        // The XML ends inside open elements, so parsing must fail with KeyManagerException rather
        // than return a partial or empty set of groups.
        byte[] truncated = "<groups><group name=\"g\"><key alias=\"k1\"/>".getBytes();
        assertThrows(KeyManagerException.class, () -> KeyGroupStore.parseDocument(new ByteArrayInputStream(truncated)));
    }
}

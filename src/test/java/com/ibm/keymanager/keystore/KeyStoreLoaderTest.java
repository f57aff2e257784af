/*
 * Checks KeyStoreLoader against PKCS12 files named in config properties, each made of a store name
 * and the loader's FILE or TYPE suffix. loaderFor writes a store with one AES key under the name
 * test and names a file that does not exist under the name new. The tests load stores, key
 * managers and trust managers by name, and forget calls removeAll so a loaded store does not carry
 * into the next test.
 */
package com.ibm.keymanager.keystore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.config.Config;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyStoreLoaderTest {

    private static final char[] PW = "secret".toCharArray();

    /**
     * Set by loaderFor and read by forget; the tests also keep a local variable of the same name.
     */
    private KeyStoreLoader loader;

    // a PKCS12 file with one AES key, named "test" in the configuration
    private KeyStoreLoader loaderFor(Path dir) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, PW);
        ks.setEntry("dk1", new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[32], "AES")),
                new KeyStore.PasswordProtection(PW));
        Path store = dir.resolve("keys.p12");
        try (FileOutputStream out = new FileOutputStream(store.toFile())) {
            ks.store(out, PW);
        }
        Path file = dir.resolve("server.properties");
        // Property names are built from the loader's own suffix constants, so they follow whatever
        // those constants hold; the store named new has a file line but no type line.
        Files.writeString(file, "test" + KeyStoreLoader.FILE + "=" + store + "\n"
                + "test" + KeyStoreLoader.TYPE + "=PKCS12\n"
                + "new" + KeyStoreLoader.FILE + "=" + dir.resolve("none.p12") + "\n");
        Config config = Config.getInstance("");
        config.init(file.toString());
        loader = KeyStoreLoader.getInstance(config, KMSDebug.getInstance());
        return loader;
    }

    @AfterEach
    void forget() {
        if (loader != null)
            loader.removeAll();
    }

    @Test
    void theKeyStoreOfANameAndItsManagersAreLoadedAndKeptUntilRemoveAll(@TempDir Path dir) throws Exception {
        KeyStoreLoader loader = loaderFor(dir);
        KeyStore ks = loader.loadKeyStore("test", PW, false);
        assertTrue(ks.isKeyEntry("dk1"));
        // The loader keeps the store it loaded and hands back that same object from getKeyStore.
        assertSame(ks, loader.getKeyStore());

        assertNotNull(loader.loadKeyManagers("test", PW));
        // as SslListener asks: no password, the key store already loaded
        assertNotNull(loader.loadKeyManagers("test", null));
        // Trust managers are asked for by name only, with no password.
        assertNotNull(loader.loadTrustManagers("test"));

        loader.removeAll();
        // After removeAll the loaded store is forgotten, so getKeyStore gives null.
        assertNull(loader.getKeyStore());
    }

    @Test
    void aWrongPasswordOrAMissingFileIsRefused(@TempDir Path dir) throws Exception {
        KeyStoreLoader loader = loaderFor(dir);
        // A wrong password surfaces as KeyManagerException rather than as an exception of the
        // KeyStore API.
        assertThrows(KeyManagerException.class, () -> loader.loadKeyStore("test", "wrong".toCharArray(), false));
        assertThrows(KeyManagerException.class, () -> loader.loadKeyStore("new", PW, false));
        // With true as the last argument, a missing file gives a new empty store instead of an
        // error.
        assertEquals(0, loader.loadKeyStore("new", PW, true).size());
    }

    @Test
    void theBlankNameTheCallersPassHasNoFileSetAndStops(@TempDir Path dir) throws Exception {
        KeyStoreLoader loader = loaderFor(dir);
        // every caller's name is a hidden string, "" at run time
        assertThrows(KeyManagerException.class, () -> loader.loadKeyStore("", PW, false));
        // Trust managers for the same name are refused as well.
        assertThrows(KeyManagerException.class, () -> loader.loadTrustManagers(""));
    }
}

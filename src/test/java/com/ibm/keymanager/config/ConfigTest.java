/*
 * Checks that Config reads a properties file the way the programs use it, and that a failed write
 * to another path leaves the loaded file in place for reload.
 */
package com.ibm.keymanager.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.keymanager.KeyManagerException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

    @Test
    void loadsTheConfigFileAsTheProgramsDo(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("server.properties");
        // The first value has spaces around the equals sign and after the number; the assertion
        // shows they are dropped.
        Files.writeString(file, "example.port = 3801  \nexample.name=all\n");

        Config config = Config.getInstance("");
        config.init(file.toString());

        assertEquals("3801", config.get("example.port"));
        assertEquals("all", config.get("example.name"));
        // A key missing from the file gives null, not an empty string.
        assertNull(config.get("no.such.key"));
    }

    @Test
    void aFailedWriteToAnotherFileLeavesTheConfigFileInUse(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("server.properties");
        Files.writeString(file, "example.port=3801\n");
        Config config = Config.getInstance("");
        config.init(file.toString());

        // a folder can't be written as a file
        assertThrows(KeyManagerException.class, () -> config.write(dir.toString()));
        // reload reads again from the file given to init, so getting 3801 back shows the failed
        // write did not switch Config to the folder's path.
        config.reload();
        assertEquals("3801", config.get("example.port"));
    }
}

/*
 * Checks how AdminAuthorizer treats the local console, passed as a null transport, against a
 * network connection that has not signed in. It builds a context from an empty properties file,
 * asks permits and verify about both callers, and then tries authenticate with no admin password
 * configured.
 */
package com.ibm.keymanager.access;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerContext;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.config.Config;
import com.ibm.keymanager.transport.Transport;
import com.ibm.keymanager.transport.TransportMessage;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminAuthorizerTest {

    /** A connection that is never used to talk. */
    static class Peer extends Transport {
        public void open() { }
        protected TransportMessage read() { return null; }
        public void send(TransportMessage message) { }
        public void close() { }
        public int getPort() { return 0; }
        public InetAddress getInetAddress() { return InetAddress.getLoopbackAddress(); }
    }

    @Test
    void onlyTheConsoleMayActUntilAConnectionSignsIn(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("server.properties");
        // A file holding only a newline gives a configuration with no keys, so nothing the
        // authorizer looks up there is set.
        Files.writeString(file, "\n");
        Config config = Config.getInstance("");
        config.init(file.toString());
        KeyManagerContext context = new KeyManagerContext(config, KMSDebug.getInstance(), null, null,
                null, null, null);
        // The second argument names a property the empty file does not set, which is what leaves
        // no admin password for authenticate to match.
        AdminAuthorizer authorizer = new AdminAuthorizer(context, "unset.password", "SHA-256");
        Peer peer = new Peer();

        assertTrue(authorizer.permits(null, "anything"));
        assertDoesNotThrow(() -> authorizer.verify(null));
        assertFalse(authorizer.permits(peer, "anything"));
        assertThrows(KeyManagerException.class, () -> authorizer.verify(peer));

        // no admin password is set: nobody signs in
        assertFalse(authorizer.authenticate("admin", "secret".toCharArray(), peer));
        // A refused sign-in leaves the connection as unpermitted as it was before.
        assertFalse(authorizer.permits(peer, "anything"));
    }
}

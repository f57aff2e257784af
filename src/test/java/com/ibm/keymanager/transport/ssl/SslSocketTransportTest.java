/*
 * Runs SslSocketTransport over a real TLS connection on loopback. A client thread sends a command
 * and waits for an 11-byte reply. Meanwhile the test accepts and wraps the socket, receives the
 * command, puts it back and receives it again, then answers. Once the client has closed, it
 * expects a KeyManagerException. Both ends share one self-signed context, so each trusts the
 * other's certificate.
 */
package com.ibm.keymanager.transport.ssl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.transport.MessageHeader;
import com.ibm.keymanager.transport.TransportMessage;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SslSocketTransportTest {

    // a TLS context whose key and trust are one self-signed key made by keytool
    private static SSLContext selfSigned(Path dir) throws Exception {
        Path store = dir.resolve("test.p12");
        char[] password = "test-pass".toCharArray();
        // The running JDK's keytool makes a 2048-bit RSA pair, valid for one day, in a PKCS12
        // store inside the JUnit temporary directory; its output is discarded.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "test", "-dname", "CN=localhost",
                "-validity", "1", "-storetype", "PKCS12", "-keystore", store.toString(),
                "-storepass", new String(password), "-keypass", new String(password))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Waiting for exit code 0 makes sure the store file is complete before it is loaded.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance(store.toFile(), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as trust material, so the self-signed certificate is its own trust
        // anchor.
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return tls;
    }

    @Test
    void aMessageCrossesTlsIsGivenAgainAfterPutBackAndTheReplyComesBack(@TempDir Path dir) throws Exception {
        SSLContext tls = selfSigned(dir);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        TransportMessage command = new TransportMessage(new MessageHeader((byte) 1, (short) 17, (short) 1),
                new byte[] {0, 0, 0, 3}, new byte[] {'a', 'b', 'c'});

        // Preemptive: the body runs on another thread and is abandoned after 30 seconds, so a
        // stalled handshake or read fails the test instead of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            // Port 0 takes any free port, with a backlog of 1, bound to loopback only.
            try (SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 1, loopback)) {
                // the administration client's side: send a command, read the 5 + 4 + body reply
                CompletableFuture<byte[]> client = CompletableFuture.supplyAsync(() -> {
                    try (SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket(loopback, server.getLocalPort())) {
                        socket.getOutputStream().write(command.getMessage());
                        socket.getOutputStream().flush();
                        InputStream in = socket.getInputStream();
                        // 5 header bytes, 4 length bytes and 2 body bytes of the "ok" reply.
                        byte[] reply = new byte[5 + 4 + 2];
                        new DataInputStream(in).readFully(reply);
                        return reply;
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });

                SslSocketTransport transport = new SslSocketTransport((SSLSocket) server.accept());
                transport.open();
                TransportMessage received = transport.receive();
                assertEquals(0x11, received.getMessageHeader().getMajorType());
                assertArrayEquals(command.getMessage(), received.getMessage());

                transport.putBack();
                // After putBack the next receive returns the very same object, not a new read from
                // the socket.
                assertSame(received, transport.receive());

                transport.send(new TransportMessage(new MessageHeader((byte) 1, (short) 17, (short) 1),
                        new byte[] {0, 0, 0, 2}, new byte[] {'o', 'k'}));
                // client.get waits until the client has read all 11 bytes, so the reply must match
                // the 5 + 4 + 2 layout exactly.
                assertArrayEquals(new byte[] {1, 0, 17, 0, 1, 0, 0, 0, 2, 'o', 'k'}, client.get());

                // the client has closed: the end of the connection
                assertThrows(KeyManagerException.class, transport::receive);
                transport.close();
            }
        });
    }
}

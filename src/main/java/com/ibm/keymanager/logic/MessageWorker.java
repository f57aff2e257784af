/*
 * Runs a worker thread for one exchange that drains a queue of raw drive messages one at a time.
 * Logic adds messages while holding the queue's monitor. run removes each message under the same
 * lock but processes it outside the lock, so a slow message never holds up Logic. process chooses
 * a handler from the two bytes after the envelope, and answer sends replies through Logic.sendMsg.
 * The drive keys gathered from an entry table are kept in driveKeys for later key-bundle requests
 * on the same worker, so the entry table must come first. A KeyManagerException becomes an error
 * status through Logic.statusMessage.
 */
package com.ibm.keymanager.logic;

import com.ibm.keymanager.KeyManagerContext;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.transport.Transport;

import java.security.Key;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.LinkedList;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 *
 * The MessageWorker thread serves one key exchange of a drive (one key id
 * and nonce). It takes, in order, the messages that {@link Logic} appends
 * to its queue and answers them through Logic:
 * <ul>
 * <li>a key request (0x21 0x00) whose key message holds an entry table
 * gives the public keys of the drive; they are kept for the exchange and
 * the request is answered with a key blob that holds them;</li>
 * <li>a key request whose key message holds key bundles names keys of the
 * key store; each is wrapped for the public keys of the drive and the
 * request is answered with a key packet of type 0xE0;</li>
 * <li>a status of the drive (0x21 0xFE) or a key packet of the drive
 * (0x20 0x20) is checked and needs no answer.</li>
 * </ul>
 * A message that cannot be served is answered with an error status
 * (0xEE) whose subtype is the minor code of the failure.
 *
 **/
class MessageWorker extends Thread {

        // how long an idle worker waits before it looks at its queue again
        private static final long POLL_MILLIS = 100;

        /**
         * The queue holds byte[] messages. It must only be read or changed while synchronized on
         * the queue itself.
         */
        private final LinkedList queue = new LinkedList();

        /**
         * The field is volatile so the loop in run sees a shutdown made from another thread.
         */
        private volatile boolean running = true;

        private final KeyManagerContext params;

        private final Logic logic;

        // the public keys the drive gave in this exchange
        private final Vector driveKeys = new Vector();

        /**
         * Makes the worker of a key exchange.
         *
         * @param trans  the connection of the drive, which Logic answers on
         * @param params the context of the server
         * @param logic  the Logic thread of the connection
         */
        MessageWorker(Transport trans, KeyManagerContext params, Logic logic) {
                this.params = params;
                this.logic = logic;
        }

        /**
         * Returns the queue that Logic appends the messages of the
         * exchange to; it is synchronized on itself.
         */
        LinkedList getQueue() {
                return queue;
        }

        /**
         * Ends the worker; the messages still queued are not served.
         */
        void shutdown() {
                running = false;
                // The interrupt wakes a waiting worker at once, instead of leaving it asleep until
                // the poll interval ends.
                interrupt();
        }

        public void run() {
                while (running) {
                        byte[] b;
                        synchronized (queue) {
                                if (queue.isEmpty()) {
                                        try {
                                                // The timed wait makes the loop recheck running at
                                                // least every POLL_MILLIS, even if no notify comes.
                                                queue.wait(POLL_MILLIS);
                                        } catch (InterruptedException e) {
                                                // shut down or woken
                                        }
                                        continue;
                                }
                                b = (byte[]) queue.removeFirst();
                        }
                        // The message is processed outside the lock, so Logic can keep queueing
                        // while it runs.
                        process(b);
                }
        }

        void process(byte[] b) {
                try {
                        MessageEnvelope envelope = new MessageEnvelope(b);
                        // The envelope's total size is the offset of the message type bytes.
                        // Example: a 20-byte envelope puts the type in b[20] and b[21].
                        int offset = envelope.getTotalSize();

                        // For a status or a drive key packet the parsed object is thrown away;
                        // only the checks made during parsing matter. A failed check throws and is
                        // answered with an error.
                        if (b[offset] == 0x21 && b[offset + 1] == (byte) 0xFE) {
                                // status of the drive: parsing checks it
                                new SecureMessage(b, logic.crypto);
                        } else if (b[offset] == 0x20 && b[offset + 1] == 0x20) {
                                // key packet of the drive: parsing checks its signature
                                new KeyPacket(b, logic.crypto);
                        } else if (b[offset] == 0x21 && b[offset + 1] == 0x00) {
                                answer(new KeyResponse(b, logic.crypto));
                        } else {
                                throw new KeyManagerException(2, 6, null);
                        }
                } catch (KeyManagerException kme) {
                        // The error status uses 0xEE, with the exception's minor code as its
                        // subtype. Any other exception is not caught here and ends the thread.
                        logic.statusMessage(b, (byte) 0xEE, (byte) kme.getMinor());
                }
        }

        private void answer(KeyResponse request) throws KeyManagerException {
                KeyHeader keyHeader = request.getHeader().getPayload();
                KeyMessage message = request.getPacket();
                Object body = message.getBody();

                // Every entry's encoded key is read as an X.509 public key and added to driveKeys.
                // The reply blob reports how many drive keys are now held.
                if (body instanceof EntryTable) {
                        DerKeyParser[] entries = ((EntryTable) body).getEntries();
                        for (int i = 0; i < entries.length; i++) {
                                driveKeys.add(logic.crypto.generatePublicKey(
                                        new X509EncodedKeySpec(entries[i].getEncodedKey())));
                        }
                        KeyBlob blob = new KeyBlob(request.getHeader(), keyHeader.getFlagByte2(),
                                                   (byte) driveKeys.size(), logic.crypto);
                        logic.sendMsg(blob.getEncoded());
                        return;
                }

                KeyBundle[] bundles;
                // KeyEntry and KeyPartHeader each carry two bundles; KeyPartData carries one.
                if (body instanceof KeyEntry) {
                        bundles = new KeyBundle[] { ((KeyEntry) body).getFirst(), ((KeyEntry) body).getSecond() };
                } else if (body instanceof KeyPartHeader) {
                        bundles = new KeyBundle[] { ((KeyPartHeader) body).getFirst(), ((KeyPartHeader) body).getSecond() };
                } else if (body instanceof KeyPartData) {
                        bundles = new KeyBundle[] { ((KeyPartData) body).getSegment() };
                } else {
                        throw new KeyManagerException(2, 6, null);
                }

                // Key bundles can only be served once an entry table has supplied drive keys;
                // otherwise minor code 5 is thrown.
                if (driveKeys.isEmpty()) {
                        throw new KeyManagerException(2, 5, null);
                }
                PublicKey[] publicKeys = (PublicKey[]) driveKeys.toArray(new PublicKey[driveKeys.size()]);

                // one container per named key and public key of the drive
                Vector names = new Vector();
                Vector wrapped = new Vector();
                byte[] iv = null;
                int keyType = 0;
                // The IV comes from the first bundle whose record has a non-empty IV. keyType is
                // overwritten by every item, so the last item's type is the one used.
                for (int i = 0; i < bundles.length; i++) {
                        IvKeyRecord record = bundles[i].getRecord();
                        if (iv == null && record != null && record.getIvLength() > 0) {
                                iv = record.getIv();
                        }
                        KeyContainer[] items = bundles[i].getItems();
                        for (int j = 0; j < items.length; j++) {
                                String alias = items[j].getEnvelope().getName();
                                keyType = items[j].getEnvelope().getKeyType();
                                // Each wrapped key is paired with its alias, so names and wrapped
                                // stay the same length and in step. Example: two aliases and three
                                // drive keys give six entries in each list.
                                byte[][] keys = logic.crypto.wrapKey(publicKeys, secretKey(alias));
                                for (int k = 0; k < keys.length; k++) {
                                        names.add(alias);
                                        wrapped.add(keys[k]);
                                }
                        }
                }

                String[] keyNames = (String[]) names.toArray(new String[names.size()]);
                byte[][] wrappedKeys = (byte[][]) wrapped.toArray(new byte[wrapped.size()][]);
                // new byte[n][] passes an array of n null entries, one for each key name.
                KeyPacket reply = new KeyPacket(keyHeader, message.getHeader(), message.getInfo(),
                                                (byte) 0xE0, keyNames, new byte[keyNames.length][], wrappedKeys,
                                                null, (byte) 0, iv, keyType, null, null,
                                                keyHeader.getKeyId(), logic.crypto);
                logic.sendMsg(reply.getEncoded());
        }

        // the secret key of the key store under the given alias
        private SecretKey secretKey(String alias) throws KeyManagerException {
                Key key = null;
                try {
                        key = params.getKeyStore().getKey(alias, params.getPassword());
                } catch (Exception e) {
                        throw (KeyManagerException) new KeyManagerException(2, 5, alias).initCause(e);
                }
                if (!(key instanceof SecretKey)) {
                        throw new KeyManagerException(2, 5, alias);
                }
                return (SecretKey) key;
        }
}

/*
 * Runs the receive thread for one connection. It reads framed messages from a Transport, parses
 * each body as a MessageEnvelope whose payload is a KeyHeader, and admits the message only if
 * three checks pass: the crypto helper was built, the OEM filter allows the header's second flag
 * byte, and the drive table holds a live entry for the nonce or is allowed to create one. Each
 * admitted message is appended to the queue of a MessageWorker thread, kept in a table keyed by
 * key id plus nonce, so all requests with the same pair share one worker. Rejected messages are
 * answered through statusMessage and sendMsg, which rebuild a reply from the request bytes. The
 * volatile run flag, cleared by dispose, ends the receive loop, and static helpers convert between
 * aliases, 12-byte DKI values, hex strings and big-endian byte arrays.
 */
package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerContext;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.audit.Audit;
import com.ibm.keymanager.audit.CommandAuditEvent;
import com.ibm.keymanager.drivetable.DriveTableEntry;
import com.ibm.keymanager.i18n.MessageCatalog;
import com.ibm.keymanager.transport.MessageHeader;
import com.ibm.keymanager.transport.Transport;
import com.ibm.keymanager.transport.TransportMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 *
 * The Logic class is the TCP thread.
 * It reads the message from the transport and checks
 * if the message is valid. If the message is valid
 * it hands it to a MessageWorker thread for processing.
 * Otherwise, the message is not processed.
 *
 **/
public class Logic extends Thread {

        /**
         * Audit sink fetched in the constructor. Each audit.isOn check decides whether a
         * CommandAuditEvent is built and recorded at that point.
         */
        Audit audit = null;

        /**
         * The connection this thread reads from. It is also handed to every MessageWorker created
         * here and is used by sendMsg for replies.
         */
        Transport trans;

        KeyManagerContext params;

        /**
         * Maps the key-id-plus-nonce string built in LogicProcessMsg to the MessageWorker serving
         * it. Lookups and additions happen on this thread; dispose and the failure handlers walk
         * it to shut every worker down.
         */
        Hashtable table = new Hashtable(10);

        /**
         * Tested at the top of each receive-loop pass. It is volatile so that a dispose call made
         * on another thread is seen by this one.
         */
        volatile boolean run = true;

        /**
         * Null when ProviderCryptoHelper could not be built; LogicProcessMsg then answers the
         * first message with an error status and stops.
         */
        ProviderCryptoHelper crypto = null;

        private KMSDebug debug = KMSDebug.getInstance();

        /**
         * Character alphabet for hex conversion. byteArrayToHexString reads characters from it by
         * position, and hexStringToByteArray maps characters back to their index in it.
         */
        private static final String HEX = charsToString(xorToChars(""));

        private final static int HIGHORDERMASK = 0xF0;
        private final static int LOWORDERMASK = 0x0F;
        /**
         * Divisor and modulus that split an unsigned byte value into its high and low nibble in
         * byteArrayToHexString.
         */
        private final static int BASE = 0x10;

        /**
         * Texts used as debug component and method names, audit keys, charset names and message
         * fragments. Every call site picks an entry by index, so reordering or removing entries
         * changes what each call passes.
         */
        private static String strings[] = {charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                           charsToString(xorToChars("")),
                                        };

        /**
         * Class name passed to every debug entry, exit and trace call in this class.
         */
        private static String className = charsToString(xorToChars(""));

	/**
	 * Static, so it is shared by all Logic threads. Once one thread has recorded the OEM
	 * configuration audit messages, later messages on any connection skip that block.
	 */
	private static boolean do_oem_audit_msg_once = false;

        /**
         * Catalog from which the localized texts of the OEM configuration audit records are
         * fetched.
         */
        private static MessageCatalog messages =
                MessageCatalog.getInstance(charsToString(xorToChars("")));

        /**
         * Stores the transport and context, traces the peer address and port, and prepares the
         * crypto helper. A failure of the helper does not make construction fail.
         */
        public Logic(Transport trans, KeyManagerContext param) {

                audit = Audit.getInstance();

                debug.entry(strings[2],
                            className, strings[44]);

                this.trans = trans;
                this.params = param;

                debug.trace(strings[2], className, strings[46],
                    strings[45] + this.trans.getInetAddress());
                debug.trace(strings[2], className, strings[46],
                    strings[43] + this.trans.getPort());

                // A failure here is only traced. crypto stays null so the thread can still start
                // and answer the first request with an error status.
                try {
                    crypto = new ProviderCryptoHelper(param);
                } catch (Exception e) {
                    debug.trace(strings[2],
                                className, strings[44], e);

                    crypto = null;
                }

                debug.exit(strings[2], className, strings[44]);

        }

        /**
         * Thread body. All work happens in LogicProcessMsg, which returns when the session ends.
         */
        public void run() {

                debug.entry(strings[2],
                            className, strings[3] + getName());

                LogicProcessMsg();

                debug.exit(strings[2],
                           className, strings[3] + getName());
        }

        /**
         * Shuts down every worker currently in the table and clears run. The receive loop sees the
         * cleared flag only when it next tests its condition, after the message in hand has been
         * dispatched or rejected. The workers stay in the table.
         */
        public void dispose() {
                debug.entry(strings[2], className, strings[41]);

                Enumeration elems = table.elements();
                while (elems.hasMoreElements()) {
                        MessageWorker t = (MessageWorker)(elems.nextElement());
                        t.shutdown();
                }

                run = false;

                debug.exit(strings[2], className, strings[41]);
        }

        /**
         * Handles the whole session. The first message is checked and dispatched outside the loop,
         * and the loop starts only if that message reaches a worker. The loop differs from the
         * first pass in two ways: a message for an unknown drive gets a status reply but the
         * session continues, and a refused flag byte also calls dispose. Any KeyManagerException
         * or IOException, including those from audit calls not wrapped in their own try, lands in
         * the handlers at the end of the method.
         */
        void LogicProcessMsg() {

                debug.entry(strings[2],
                            className, strings[31]);

                try {
                        // Audits the start of the session before anything is read.
                        if (audit.isOn(strings[37],
                                       strings[19])) {
                            CommandAuditEvent auditEvent = new CommandAuditEvent(this,
                                    strings[11], strings[24], true);
                            audit.record(auditEvent);
                        }

                        // A failed receive throws KeyManagerException or IOException and goes
                        // straight to the handlers at the end of the method.
                        TransportMessage msg = trans.receive();
                        byte[] b = msg.getMessageBody();

                        if (debug.isOn(strings[2])) {
                                debug.trace(strings[2],
                                            className, strings[31], b);
                        }

                        MessageEnvelope secureMessage = new MessageEnvelope(b);

                        // After the status reply the method returns without entering the receive
                        // loop, so this connection handles no further messages.
                        if ( crypto == null ) {

                            // crypto is null, return an error

                            if (audit.isOn(strings[37],
                                           strings[29])) {
                                CommandAuditEvent auditEvent = new CommandAuditEvent(this,
                                                          strings[13], strings[33], false);
                                auditEvent.addDetail(strings[16]);
                                audit.record(auditEvent);
                            }

                            statusMessage(b, (byte) -18, (byte) 15);

                            return;
                        }

                        KeyHeader keyHeader = (KeyHeader)secureMessage.getPayload();
                        byte[] keyId = keyHeader.getKeyId();
                        byte[] nonce = keyHeader.getNonce();
                        // Key for the worker table: the decoded key id followed by the decoded
                        // nonce. Decoding with a named charset can throw
                        // UnsupportedEncodingException, which is an IOException, so a bad charset
                        // name ends the session through the IOException handler.
                        String idNonce = new String(keyId, strings[22]) +
                            new String(nonce, strings[22]);

                        // alias only feeds the audit texts. If strings[0] names an unsupported
                        // charset, the platform default decoding is used instead.
                        String alias = null;
                        try {
                            alias = new String(nonce, strings[0]);
                        } catch (Exception e) {
                            // use the default encoding
                            alias = new String(nonce);
                        }

                        // The OEM filter decides by the header's second flag byte. A refused first
                        // message gets a status reply and the transport is closed; no worker is
                        // created.
                        if (!KeyManagerContext.oem.isAllowed(keyHeader.getFlagByte2(), null) ) {

                            if (audit.isOn(strings[37],
                                           strings[29])) {
                                CommandAuditEvent auditEvent = new CommandAuditEvent(this,
                                                              strings[13], strings[27], false);
                                auditEvent.addDetail(strings[40] +
                                             keyHeader.getFlagByte2() + strings[20]);
                                audit.record(auditEvent);
                            }

                            statusMessage(b, (byte) -18, (byte) 2);

                            try {
                                trans.close();
                            } catch (IOException ioe) {
                                debug.trace(strings[2],
                                            className, strings[31],
                                            strings[28] + ioe.getMessage());
                            }

                            return;
                        }

                        // Drive entries are looked up by nonce, not by key id.
                        DriveTableEntry dte = params.getDriveTable().fetchDriveEntry(nonce, null);

                        // if the table entry exists and the entry is marked as deleted, treat it as if it does not exist

                        if (dte != null && dte.isDeleted()) {
                            dte = null;
                        }

                        // unknown drive: check whether the configuration allows creating an entry for it

                        if (dte == null) {
                            // An unknown drive is added only if the config value under strings[34]
                            // equals strings[38], ignoring case. A null or any other value leaves
                            // dte null.
                            String setting = (String) params.getConfig().get(strings[34]);
                            if (setting != null) {
                                 debug.trace(strings[2], className, strings[31], strings[25] + setting);
                            }
                            // if the setting matches, create and save a new drive table entry

                            if (setting != null && setting.compareToIgnoreCase(strings[38]) == 0) {
                                 // If createDriveEntry throws, dte stays null and the drive is
                                 // rejected below. If only saveDriveEntry throws, dte already
                                 // holds the new entry and the message is still dispatched.
                                 try {
                                      dte = params.getDriveTable().createDriveEntry(keyId, nonce, null);
                                      params.getDriveTable().saveDriveEntry(dte);
                                      if (audit.isOn(strings[37],
                                                     strings[19])) {
                                          CommandAuditEvent auditEvent = new CommandAuditEvent(this,
                                                           strings[13], new String(strings[14] + (new String(alias)) + " " + byteArrayToHexString(keyId) + strings[17]), true);
                                          audit.record(auditEvent);
                                      }
                                 } catch (KeyManagerException kerr) {
                                      // the entry could not be created
                                      debug.trace(strings[2], className, strings[31], strings[30]);
                                 }
                            }
                        }


                        // For an unknown or deleted drive on the first message, the code sends a
                        // status reply and closes the transport. It then leaves the try block and
                        // reaches the final trace.
                        if (dte == null) {

                                debug.trace(strings[2],
                                            className, strings[31],
                                            strings[36]);

                                if (audit.isOn(strings[37],
                                               strings[29])) {
                                    CommandAuditEvent auditEvent = new CommandAuditEvent(this,
                                                          strings[13], new String(strings[18] + (new String(alias)) + " " + byteArrayToHexString(keyId) + strings[10]), false);
                                    auditEvent.addDetail(strings[23]);
                                    audit.record(auditEvent);
                                }

                                statusMessage(b, (byte) -17, (byte) 1);

                                try {
                                    trans.close();
                                } catch (IOException ioe) {
                                    debug.trace(strings[2],
                                                className, strings[31],
                                                strings[28] + ioe.getMessage());
                                }

                        } else {

                                // Fills in a missing world-wide name from the request's key id.
                                if (dte.getWWName() == null) {
                                        dte.setWWName(keyId);
                                }

                                // One worker per key-id-plus-nonce pair. It is created and started
                                // on first use and reused for later messages with the same pair.
                                MessageWorker t = (MessageWorker)table.get(idNonce);

                                if (t == null) {
                                        t = new MessageWorker(trans, params, this);
                                        table.put(idNonce, t);
                                        t.start();
                                }

                                LinkedList queue = t.getQueue();

                                // The worker runs as its own thread, so the append is made under
                                // the queue's lock.
                                synchronized (queue) {
                                        queue.addLast(b);
                                }

                                if ( audit.isOn(strings[37],
                                                strings[19]) ) {
                                    CommandAuditEvent auditEvent = new CommandAuditEvent(this,
                                                                strings[13], strings[24], true);
                                    audit.record(auditEvent);
                                }

                                // Each pass reads and handles one more message on the same
                                // transport.
                                while (run) {
                                        try {
                                                msg = trans.receive();
                                                b = msg.getMessageBody();
                                        } catch (KeyManagerException se) {
                                                Enumeration elems = table.elements();
                                                while (elems.hasMoreElements()) {
                                                        MessageWorker tt =
                                                            (MessageWorker)(elems.nextElement());
                                                        tt.shutdown();
                                                }

                                                try {
                                                    trans.close();
                                                } catch (IOException ioe) {
                                                    debug.exit(strings[2],
                                                               className, strings[31],
                                                               strings[28] + ioe.getMessage());
                                                }
                                                debug.exit(strings[2],
                                                           className, strings[31],
                                                           strings[12] + se.getMessage());
                                                return;
                                        }

                                        // Same parsing as for the first message. An exception here
                                        // escapes the loop into the handlers at the end of the
                                        // method.
                                        secureMessage = new MessageEnvelope(b);
                                        keyHeader = (KeyHeader)secureMessage.getPayload();
                                        keyId = keyHeader.getKeyId();
                                        nonce = keyHeader.getNonce();
                                        idNonce = new String(keyId, strings[22]) + new String(nonce, strings[22]);

					try {
                                            alias = new String(nonce, strings[0]);
                                        } catch (Exception e) {
                                            // use the default encoding
                                            alias = new String(nonce);
                                        }

					// Runs on the first looped message handled by any Logic thread. The first two
					// branches are alternatives, and the third record is made in either case. Each
					// audit failure is ignored, so none can end the session.
					if (! do_oem_audit_msg_once) {
						if (!KeyManagerContext.oem.isAllAllowed() && !KeyManagerContext.oem.wasParsedFromString()) {
							try {
								if (audit.isOn(strings[37],
									       strings[19])) {
								    CommandAuditEvent auditEvent = new CommandAuditEvent(this,
									 strings[13], new String(messages.getMessage(strings[32]) + strings[15]), true);
                		                                    audit.record(auditEvent);
								}
							} catch ( KeyManagerException kme ) {
								// ignore
							}
						} else if (KeyManagerContext.oem.wasParsedFromString()) {
		                                    try {
                		                        if (audit.isOn(strings[37],
                                		                       strings[19])) {
                                		            CommandAuditEvent auditEvent = new CommandAuditEvent(this,
                                                        strings[13], new String(messages.getMessage(strings[32]) + strings[21] + KeyTypeFilter.validEntries), true);
		                                            audit.record(auditEvent);
                		                        }
		                                    } catch ( KeyManagerException kme ) {
                		                        // ignore
		                                    }
						}
                		                try {
		                                    if (audit.isOn(strings[37],
                		                                  strings[19])) {
                                		        CommandAuditEvent auditEvent = new CommandAuditEvent(this,
                                                        strings[13], new String(messages.getMessage(strings[35])), true);
		                                        audit.record(auditEvent);
                		                    }
		                                } catch ( KeyManagerException kme ) {
                		                    // ignore
		                                }
						do_oem_audit_msg_once = true;
					}

                                        // Unlike the first pass, a refusal here also calls dispose
                                        // to stop the workers already started before the transport
                                        // is closed.
                                        if (!KeyManagerContext.oem.isAllowed(keyHeader.getFlagByte2(), null) ) {

                                            if (audit.isOn(strings[37],
                                                           strings[29])) {
                                                CommandAuditEvent auditEvent = new CommandAuditEvent(this,
                                                               strings[13], strings[27], false);
                                                auditEvent.addDetail(strings[40] +
                                                             keyHeader.getFlagByte2() + strings[20]);
                                                audit.record(auditEvent);
                                            }

                                            statusMessage(b, (byte) -18, (byte) 2);

                                            dispose();
                                            try {
                                                trans.close();
                                            } catch (IOException ioe) {
                                                debug.trace(strings[2],
                                                            className, strings[31],
                                                            strings[28] + ioe.getMessage());
                                            }

                                            return;
                                        }

                                        // Same lookup rule as for the first message: by nonce,
                                        // with deleted entries treated as missing.
                                        dte = params.getDriveTable().fetchDriveEntry(nonce, null);

                                        // if the table entry exists and the
                                        // entry is marked as deleted, treat it
                                        // as if it does not exist

                                        if (dte != null && dte.isDeleted()) {
                                            dte = null;
                                        }

                                        // unknown drive: check whether the configuration allows creating an entry for it

                                        if (dte == null) {

                                            String setting = (String) params.getConfig().get(strings[34]);
					    if (setting != null) {
                                                 debug.trace(strings[2], className, strings[31], strings[25] + setting);
					    }

                                            // if the setting matches, create and save a new drive table entry

                                            if (setting != null && setting.compareToIgnoreCase(strings[38]) == 0) {
                                                 try {
                                                      dte = params.getDriveTable().createDriveEntry(keyId, nonce, null);
                                                      params.getDriveTable().saveDriveEntry(dte);
                                                      if (audit.isOn(strings[37],
                                                                     strings[19])) {
                                                          CommandAuditEvent auditEvent = new CommandAuditEvent(this,
                                                                           strings[13], new String(strings[14] + (new String(alias)) + " " + byteArrayToHexString(keyId) + strings[17]), true);
                                                          audit.record(auditEvent);
                                                      }
                                                 } catch (KeyManagerException kerr) {
                                                      // the entry could not be created
                                                      debug.trace(strings[2], className, strings[31], strings[30]);
                                                 }
                                            }
                                        }

                                        // In the loop an unknown drive only gets a status reply.
                                        // The transport stays open, and an audit failure is
                                        // ignored so the next message is still read.
                                        if (dte == null) {

                                                debug.trace(strings[2],
                                                            className, strings[31],
                                                            strings[36]);
                                                try {
                                                    if (audit.isOn(strings[37],
                                                                   strings[29])) {
                                                        CommandAuditEvent auditEvent = new CommandAuditEvent(this,
                                                                                 strings[13], new String(strings[18] + (new String(alias)) + " " + byteArrayToHexString(keyId) + strings[10]), false);
                                                        audit.record(auditEvent);
                                                    }
                                                } catch ( KeyManagerException kme ) {
                                                    // ignore
                                                }

                                                statusMessage(b, (byte) -17, (byte) 1);

                                        } else {
                                                if (dte.getWWName() == null) {
                                                        dte.setWWName(keyId);
                                                }
                                                // Messages after the first with a new
                                                // key-id-plus-nonce pair get their own worker, which
                                                // is added to the same table.
                                                t = (MessageWorker)table.get(idNonce);

                                                if (t == null) {
                                                        t = new MessageWorker(trans, params, this);
                                                        table.put(idNonce, t);
                                                        t.start();
                                                }

                                                queue = t.getQueue();

                                                synchronized (queue) {
                                                        queue.addLast(b);
                                                }

                                                if (audit.isOn(strings[37],
                                                               strings[19])) {
                                                    CommandAuditEvent auditEvent = new CommandAuditEvent(this,
                                                               strings[13], strings[24], true);
                                                    audit.record(auditEvent);
                                                }

                                        }
                                }
                        }

                } catch (KeyManagerException se) {
                        // Reached on a KeyManagerException from any step above. Every worker is
                        // shut down, a failure audit is attempted with its own errors ignored, and
                        // the transport is closed before returning.
                        Enumeration elems = table.elements();
                        while (elems.hasMoreElements()) {
                                MessageWorker t = (MessageWorker)(elems.nextElement());
                                t.shutdown();
                        }


                        try {
                            if (audit.isOn(strings[37],
                                           strings[29])) {
                                CommandAuditEvent auditEvent = new CommandAuditEvent(this,
                                                          strings[13], strings[26], false);
                                audit.record(auditEvent);
                            }
                        } catch ( KeyManagerException kme ) {
                            // ignore
                        }

                        try {
                            trans.close();
                        } catch (IOException ioe) {
                            debug.exit(strings[2],
                                       className, strings[31],
                                       strings[28] + ioe.getMessage());
                        }

                        debug.exit(strings[2],
                                   className, strings[31],
                                   strings[12] + se.getMessage());
                        return;

                } catch (IOException ioe) {

                        // Same teardown for an IOException, which includes an unsupported charset
                        // name when decoding the key id or nonce.
                        Enumeration elems = table.elements();
                        while (elems.hasMoreElements()) {
                            MessageWorker t = (MessageWorker)(elems.nextElement());
                            t.shutdown();
                        }

                        try {
                            if (audit.isOn(strings[37],
                                           strings[29])) {
                                CommandAuditEvent auditEvent = new CommandAuditEvent(this,
                                                            strings[11], strings[26], true);
                                audit.record(auditEvent);
                            }
                        } catch ( KeyManagerException kme ) {
                            // ignore
                        }

                        try {
                            trans.close();
                        } catch (IOException ioe1) {
                            debug.trace(strings[2],
                                        className, strings[31],
                                        strings[28] + ioe1.getMessage());
                        }

                        debug.exit(strings[2],
                                   className, strings[31],
                                   strings[39] + ioe.getMessage());
                        return;
                }

                debug.exit(strings[2],
                           className, strings[31]);

        }

        /**
         * Builds and sends a status reply for the request bytes b, with the given type and
         * subtype. It re-parses the request to recover the key header, key record and message info
         * that the reply carries. If parsing or building the SecureMessage fails, the error is
         * traced and no reply is sent.
         */
        void statusMessage(byte[] b, byte messageType, byte messageSubtype) {
                debug.entry(strings[2],
                            className, strings[7]);

                KeyHeader secureKeyHeader = null;
                KeyRecord secureKeyRecord = null;
                MessageInfo secureMessageInfo = null;

                try {

                        MessageEnvelope secureMessage = new MessageEnvelope(b);

                        secureKeyHeader = (KeyHeader)secureMessage.getPayload();

                        // get the offset to the key record & message header...

                        int offset;
                        // Worked walk: if getTotalSize returns 40 and b[40], b[41] are 0x21, 0x00,
                        // offset becomes 52. If b[52], b[53] are then 0x21, 0xFE, it becomes 56;
                        // if b[56], b[57] are 0x20, 0x20, it becomes 88. The fixed 12 then gives
                        // 100, where the key record is read. The checks run in this order, so each
                        // optional block is tested at the offset left by the ones before it.
                        offset = secureMessage.getTotalSize();
                        // skip optional headers that precede the key record
                        if ((b[offset] == (byte)0x21) & (b[offset + 1] == 0x00)) {
                            offset += 12;
                        }
                        if ((b[offset] == (byte)0x21) & (b[offset + 1] == (byte)0xFE)) {
                            offset += 4;
                        }
                        if ((b[offset] == 0x20) & (b[offset + 1] == 0x20)) {
                            offset += 32;
                        }
                        offset += 12;
                        secureKeyRecord = new KeyRecord(b, offset);
                        // The message info starts directly after the key record.
                        offset += secureKeyRecord.getLength();
                        secureMessageInfo = new MessageInfo(b, offset);
                } catch (Exception kme) {
                    debug.trace(strings[2],
                                className, strings[7],
                                strings[6] + kme.getMessage());
                    debug.exit(strings[2], className, strings[7], strings[5]);
                    return;
                }

                SecureMessage reply = null;

                try {
                    // The three fixed byte arguments are the same for every status reply; only the
                    // type and subtype vary by caller.
                    reply =
                            new SecureMessage( secureKeyHeader,
                                                secureKeyRecord,
                                                secureMessageInfo,
                                                (byte) -2,
                                                (byte) 112,
                                                (byte) 5,
                                                messageType,
                                                messageSubtype,
                                                crypto );
                } catch ( KeyManagerException kme ) {
                    debug.trace( strings[2], className, strings[7],
                                 strings[6] + kme.getMessage() );
                    debug.exit(strings[2], className, strings[7], strings[5]);
                    return;
                }
                // A send failure inside sendMsg is only traced, so callers cannot tell whether the
                // reply went out.
                sendMsg(reply.getBytes());

                debug.exit(strings[2], className, strings[7]);

        }

        /**
         * Wraps buffer in a TransportMessage with a fixed header and sends it. An IOException is
         * traced and dropped.
         */
        void sendMsg(byte[] buffer) {

                debug.entry(strings[2],
                            className, strings[8]);

                MessageHeader messageHeader = new MessageHeader((byte) 1, (short) 1, (short) 0);


                TransportMessage msg = new TransportMessage(messageHeader, buffer);

                try {
                    // Locking on trans serializes this send with any other code that locks the
                    // same transport object.
                    synchronized(trans) {
                        trans.send(msg);
                    }
                } catch (IOException ioe) {
                    debug.exit(strings[2],
                               className, strings[8],
                               ioe.getMessage());
                    return;
                }

                debug.exit(strings[2],
                           className, strings[8]);

        }

        /**
         * Returns two characters per byte, high nibble first. null input gives null and an empty
         * array gives an empty string. For example, byte 0xAB gives index 171, so the characters
         * are HEX.charAt(10) and HEX.charAt(11).
         */
        public static String byteArrayToHexString(byte b[]) {

                if (b == null) {
                        return null;
                }

                String hexString = HEX;
                StringBuffer sb = new StringBuffer();


                for (int i = 0; i < b.length; i++) {
                        // Masking turns the signed byte into 0..255, so byte -1 gives index 255
                        // rather than a negative index.
                        int index = 0xFF & b[i];
                        char high = hexString.charAt(index / BASE);
                        char low = hexString.charAt(index % BASE);
                        sb.append(high);
                        sb.append(low);
                }

                return sb.toString();

        }
/**
 * Writes intInput big-endian into the low end of a size-byte array and leaves the leading bytes
 * zero. For example, 0x1A2B with size 4 gives "1a2b", pos 2 and the result {0, 0, 0x1A, 0x2B}.
 * Negative values become their 8-digit two's-complement hex and so need size 4 or more; a value
 * needing more bytes than size throws KeyManagerException.
 */
public static byte[] IntToByteArray(int intInput, int size) throws KeyManagerException {
		byte[] output = new byte[size];
		String buffhex = Integer.toHexString(intInput);
		if (buffhex.length() % 2 == 1)
			buffhex = "0" + buffhex;
		if (buffhex.length() / 2 > size) {
			throw new KeyManagerException(2,99, strings[42]);
		}
		int pos = size - buffhex.length()/2;
		for (int i=0; i < buffhex.length(); i++) {
			// Each pass consumes two digits. The index pos+i/2 is computed before charAt(i++)
			// advances i, so with i=0 digits 0 and 1 go into output[pos], and the loop's own i++
			// then moves i to 2.
			output[pos+i/2] = (byte)((Character.digit(buffhex.charAt(i++),16) << 4)
				| Character.digit(buffhex.charAt(i),16));
		}
		return output;
	}

    /**
     * Inverse of byteArrayToHexString: each pair of characters becomes one byte whose nibbles are
     * their positions in HEX. null gives a zero-length array and an odd length throws
     * IllegalArgumentException. For example, characters at positions 1 and 15 in HEX give
     * (1<<4)|15 = 31.
     */
    public static byte[] hexStringToByteArray(String encoded) {
	byte[] result = null;

	if (encoded != null) {

                if (encoded.length() % 2 != 0) {
                    throw new IllegalArgumentException();
                }

		result = new byte[encoded.length() / 2];
                // sp walks the characters two at a time while ep counts output bytes.
                for (int sp = 0, ep = 0; sp < encoded.length(); ep++) {
                    int high = HEX.indexOf(encoded.charAt(sp)) << 4;
                    int low = HEX.indexOf(encoded.charAt(sp+1));
                    // byteValue keeps the low 8 bits, so a combined value of 255 is stored as -1.
                    result[ep] = (new Integer(high|low)).byteValue();
                    sp += 2;
                }
        }
        else {
	    result = new byte[0];
	}

	return result;
    }

	/**
	 * Turns an alias into a 12-byte DKI. Aliases of 12 characters or fewer go to formatShortDKI. A
	 * longer alias keeps its first three characters as bytes, reads the rest as hexadecimal, and
	 * stores that number as 9 big-endian bytes. For example, the 13-character "ABC000000001F"
	 * gives the bytes of "ABC" followed by eight zero bytes and 0x1F.
	 */
	public static byte[] convertAliasToDki(String alias) throws KeyManagerException {

		if (alias.length() <= 12) {
			return formatShortDKI(alias);
		}

		byte[] convertedAlias = new byte[12];
		byte[] buffer = new byte[3];
		long highWaterMark = 0;

		String prefix = alias.substring(0, 3);

		try {
			// If encoding fails, the stack trace is printed and the three zero bytes allocated
			// above are used as the prefix.
			buffer = prefix.getBytes(strings[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// copy into the 1st three bytes of convertedAlias...

		System.arraycopy(buffer, 0, convertedAlias, 0, buffer.length);

		// the remaining bytes come from the hex value that follows the prefix

		try {
			// BigInteger.longValue keeps only the low 64 bits, so a hex remainder longer than 16
			// digits loses its high part.
			highWaterMark = getDKIhighWaterMark(alias).longValue(); }
		catch (Exception e) { e.printStackTrace(); throw new KeyManagerException(e); }


		byte[] value = null;

		try {
			// A long needs at most 8 bytes, so the 9-byte size check cannot fail and the first of
			// the nine bytes is always zero.
			value = LongToByteArray(highWaterMark, 9); }
		catch (Exception e) { e.printStackTrace(); throw new KeyManagerException(e); }

		// copy into convertedAlias...

		System.arraycopy(value, 0, convertedAlias, 3, value.length);

		// Returns a copy made through the stream rather than convertedAlias itself.
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		out.write(convertedAlias, 0, convertedAlias.length);

		return out.toByteArray();
	}

	/**
	 * Left-pads dki with spaces to 12 characters and encodes it with the strings[0] charset,
	 * falling back to the default encoding. For example, "AB12" becomes eight spaces plus "AB12".
	 * Exactly 12 characters are encoded unchanged, a longer input returns a zero-length array, and
	 * null throws KeyManagerException.
	 */
	public static byte[] formatShortDKI(String dki) throws KeyManagerException {
		byte[] buffer = new byte[0];

		if (dki == null) {
			throw new KeyManagerException(strings[1]);
		}

		if (dki.length() < 12) {
			StringBuffer sb = new StringBuffer();

			for (int i = 0; i < 12-dki.length(); i++) {
				sb.append(' ');
			}

			sb.append(dki);

			try {
                            buffer = sb.toString().getBytes(strings[0]);
                        } catch (Exception e) {
                            buffer = sb.toString().getBytes();
                        }
		}
		else if (dki.length() == 12) {
                        try {
			    buffer = dki.getBytes(strings[0]);
                        } catch (Exception e) {
                            buffer = dki.getBytes();
                        }
		}

		return buffer;
	}

	/**
	 * Parses everything after the first three characters as base 16, so "ABC0FF" gives 255. Input
	 * shorter than three characters, an empty remainder or non-hex digits have their stack trace
	 * printed and are rethrown as KeyManagerException.
	 */
	public static BigInteger getDKIhighWaterMark(String dki) throws KeyManagerException {
		BigInteger value = null;

		try {
			String count = dki.substring(3, dki.length());
			value = new BigInteger(count, 16); }
		catch (Exception e) { e.printStackTrace(); throw new KeyManagerException(e); }

		return value;
	}

	/**
	 * Long counterpart of IntToByteArray, with the same odd-length padding and two-digit step. For
	 * example, 0x123 with size 9 gives output[7] = 0x01 and output[8] = 0x23, with zeros before
	 * them. A value needing more bytes than size throws a plain Exception.
	 */
	public static byte[] LongToByteArray(long longInput, int size) throws Exception {
		byte[] output = new byte[size];
		String buffhex = Long.toHexString(longInput);
		if (buffhex.length() % 2 == 1) {
			buffhex = "0" + buffhex;
		}
		if (buffhex.length() / 2 > size) {
			throw new Exception(strings[9]);
		}
		int pos = size - buffhex.length()/2;
		for (int i=0; i < buffhex.length(); i++) {
			output[pos+i/2] = (byte)((Character.digit(buffhex.charAt(i++),16) << 4)
				| Character.digit(buffhex.charAt(i),16));
		}
		return output;
	}

	/**
	 * Reverses the DKI forms made by formatShortDKI and convertAliasToDki, and accepts only
	 * 12-byte input. If every decoded character is in 32..126, the trimmed text is returned, which
	 * strips the left padding: "        AB12" gives "AB12". Otherwise it returns the first three
	 * characters followed by 18 hex characters for the remaining 9 bytes.
	 */
	public static String convertDkiToAlias(byte[] dki) throws KeyManagerException {
		if (dki.length != 12) {
			throw new KeyManagerException(strings[4]+dki.length);
		}

		// first convert to a string...

		String tmp = null;

		try {
			tmp = new String(dki, strings[0]); }
		catch (Exception e) {
			tmp = new String(dki);
		}

		// now we only need to hexify the rest if we have any non-printable characters...

		boolean containsNonSpace = false;

		for (int i = 0; i < tmp.length(); i++) {
			char c = tmp.charAt(i);

			// A single control or non-ASCII character is enough to switch to the prefix-plus-hex
			// form.
			if (c < 32 || c > 126) {
				containsNonSpace = true;
				break;
			}
		}

		String alias;

		if (!containsNonSpace) {
			alias = tmp.trim();
		}
		else {
			// The prefix comes from the decoded text, while the hex part is taken from the raw dki
			// bytes after index 3.
			String prefix = tmp.substring(0, 3);
			byte[] value = new byte[dki.length-3];

			for (int i = 0; i < value.length; i++) {
				value[i] = dki[i+3];
			}

			String tmpValue = byteArrayToHexString(value);

			// now just append these to the prefix...

			alias = prefix+tmpValue;
		}

		return alias;
	}

    // single-character strings carry an extra XOR on their only character
    private static char[] xorToChars(String s) {
        // The array from toCharArray is changed in place and returned.
        char[] chars = s.toCharArray();
        // An empty input is returned unchanged.
        if (chars.length == 0) return chars;
        // Only a one-character input is changed; longer inputs pass through as they are.
        if (chars.length < 2) {
            chars[0] ^= 0x63;
        }
        return chars;
    }

    // reverses the position-dependent XOR applied to the stored strings
    private static String charsToString(char[] chars) {
        // Each character is XORed with one of five values that cycle by position; for example,
        // index 7 gives 7 % 5 = 2 and is XORed with 32. Applying the same XOR twice restores the
        // character.
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= (char)((i % 5 == 0) ? 81 : (i % 5 == 1) ? 21 : (i % 5 == 2) ? 32 : (i % 5 == 3) ? 18 : 99);
        }
        // intern returns the pooled String instance, so equal decoded texts share one object.
        return new String(chars).intern();
    }
}

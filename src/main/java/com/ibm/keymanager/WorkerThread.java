/*
 * Builds the KeyManagerContext from the server's config, debug, audit, drive table and loaded key
 * store, plus the password taken from the arguments. It then gives the context to the server and
 * the handler pool before marking the server running. In console or local mode, an admin console
 * processor is built with a null-transport session. That processor is started on its own thread
 * only after the state is set to running.
 */
package com.ibm.keymanager;

import com.ibm.keymanager.admin.cli.AdminCommandProcessor;

import java.security.KeyStore;

/**
 * Puts the started server to work: it makes the context that drives and
 * administrators are served with, from the server's parts and the key
 * store password, hands it to the handler pool, marks the server running
 * and, in console or local mode, opens the admin console on a thread of its
 * own.
 */
class WorkerThread extends Thread {

    private final EKMServer server;
    private final String[] args;

    /**
     * @param server the server
     * @param args token and value pairs: the configuration file, then the
     *             key store password
     */
    WorkerThread(EKMServer server, String[] args) {
        this.server = server;
        this.args = args;
    }

    /**
     * Makes the context and marks the server running; the server calls it
     * on its own thread and waits on the state afterwards.
     */
    public void run() {
        // The arguments are token and value pairs, so index 3 is the value of the second pair, the
        // password. Fewer than four arguments throw here.
        String password = args[3];
        KeyStore keyStore = EKMServer.getKeyStoreLoader(server).getKeyStore();
        try {
            KeyManagerContext context = new KeyManagerContext(EKMServer.getConfig(server),
                    EKMServer.getDebug(server), EKMServer.getAudit(server), EKMServer.getDriveTable(server),
                    keyStore, password == null ? null : password.toCharArray(),
                    EKMServer.getKeyGroupManager(server));
            AdminCommandProcessor console = null;
            if (EKMServer.runMode.equalsIgnoreCase(EKMServer.consoleMode)
                    || EKMServer.runMode.equalsIgnoreCase(EKMServer.localMode)) {
                // A null transport makes this the console session, which AdminAuthorizer always
                // permits.
                console = new AdminCommandProcessor(new AdminSession(null), null, context);
            }
            EKMServer.setConnection(server, context);
            // Gives this context to the pool whether or not the pool already exists. The null name
            // keeps an existing pool's thread name, or leaves handlers unnamed if this call makes
            // the pool.
            HandlerPool.create(context, null);
            EKMServer.setState(EKMServer.STATE_RUNNING);
            if (console != null) {
                // Started after the state change, so the console never runs before the server is
                // marked running.
                new Thread(console).start();
            }
        } catch (KeyManagerException e) {
            // run cannot throw checked exceptions, so a failure to build the context ends this
            // thread with an unchecked one, and the server is never marked running.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}

/*
 * Runs when the JVM shuts down and stops the server only if its state is running or halting, so a
 * hook that fires before start or after a full stop does nothing.
 */
package com.ibm.keymanager;

/**
 * Stops the server when the virtual machine ends while it is still running
 * or halting.
 */
class ServerShutdownHook extends Thread {

    private final EKMServer server;

    /**
     * @param owner the server that registers the hook
     * @param server the server to stop
     */
    ServerShutdownHook(EKMServer owner, EKMServer server) {
        this.server = server;
    }

    public void run() {
        int state = EKMServer.currentState();
        if (state == EKMServer.STATE_RUNNING || state == EKMServer.STATE_HALTING) {
            server.stop();
        }
    }
}

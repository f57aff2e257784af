package com.ibm.keymanager.admin.cli;

/**
 * Hides what is typed at the admin console's password prompt: while
 * masking, it keeps writing over the last character on the console.
 */
class EchoMasker extends Thread {

    private static final String MASK = "\b*";

    private volatile boolean masking;
    private volatile boolean stopped;

    /**
     * @param processor the command processor that prompts
     */
    EchoMasker(AdminCommandProcessor processor) {
        this.masking = false;
        this.stopped = false;
    }

    /**
     * Masks until stopped.
     */
    public void run() {
        while (!stopped) {
            if (masking) {
                System.out.print(MASK);
            }
            try {
                Thread.sleep(1L);
            } catch (InterruptedException ie) {
            }
        }
    }

    void setMasking(boolean masking) {
        this.masking = masking;
    }

    void setStopped(boolean stopped) {
        this.stopped = stopped;
    }
}

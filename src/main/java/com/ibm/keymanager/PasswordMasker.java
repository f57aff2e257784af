package com.ibm.keymanager;

/**
 * Hides what is typed at the server's password prompt: while masking, it
 * keeps writing over the last character on the console.
 */
class PasswordMasker extends Thread {

    private static final String MASK = "\b*";

    private volatile boolean masking;
    private volatile boolean finished;

    /**
     * @param server the server that prompts
     */
    PasswordMasker(EKMServer server) {
        this.masking = false;
        this.finished = false;
    }

    /**
     * Masks until finished.
     */
    public void run() {
        while (!finished) {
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

    void setFinished(boolean finished) {
        this.finished = finished;
    }
}

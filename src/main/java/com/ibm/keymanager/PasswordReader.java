package com.ibm.keymanager;

/**
 * Hides what is typed at the admin client's password prompt: while hidden,
 * it keeps writing over the last character on the console.
 */
class PasswordReader extends Thread {

    private static final String MASK = "\b*";

    private volatile boolean hidden;
    private volatile boolean finished;

    /**
     * @param client the admin client that prompts
     */
    PasswordReader(KMSAdminCmd client) {
        this.hidden = false;
        this.finished = false;
    }

    /**
     * Masks until finished.
     */
    public void run() {
        while (!finished) {
            if (hidden) {
                System.out.print(MASK);
            }
            try {
                Thread.sleep(1L);
            } catch (InterruptedException ie) {
            }
        }
    }

    void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    void finish(boolean finished) {
        this.finished = finished;
    }
}

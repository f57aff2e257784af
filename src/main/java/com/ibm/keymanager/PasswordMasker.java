/*
 * Polls about every millisecond until setFinished(true) is called, printing MASK on each pass
 * while masking is on. setMasking switches this on and off without stopping the thread.
 */
package com.ibm.keymanager;

/**
 * Hides what is typed at a password prompt (the server's, the admin
 * client's and the admin console's): while masking, it keeps printing its
 * mask, which is blank here as in the author's own masker
 * (EKMSymmetricKeyManager.PasswordMask).
 */
public class PasswordMasker extends Thread {

    private static final String MASK = "";

    /**
     * Volatile, so changes made by the prompting thread reach the run loop without locking.
     */
    private volatile boolean masking;
    private volatile boolean finished;

    /**
     * @param owner the program that prompts
     */
    public PasswordMasker(Object owner) {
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
                // An interrupt only cuts one sleep short; the loop ends solely through the
                // finished flag.
                Thread.sleep(1L);
            } catch (InterruptedException ie) {
            }
        }
    }

    public void setMasking(boolean masking) {
        this.masking = masking;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}

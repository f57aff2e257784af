package com.ibm.keymanager;

import com.ibm.keymanager.i18n.MessageCatalog;

/**
 * Exception for the key manager. It can carry a major and a minor error code
 * in addition to its message and cause.
 */
public class KeyManagerException extends Exception {

    private static final long serialVersionUID = 4891645721626733452L;

    /**
     * The catalog of messages that can be translated.
     */
    public final static MessageCatalog epr = MessageCatalog.getInstance();

    private static final String[] majorMessageKeys = {
            "", // NO MESSAGE FOR 0!
            decodeChars(xorChars("")),
            decodeChars(xorChars(""))
    };

    /**
     * Major code 1, the default.
     */
    public final static int TEST_MESSAGE = 1;

    /**
     * Major code 2.
     */
    public final static int LOGIC_COMPONENT_ERR = 2;

    private static final int LAST_MAJOR_CODE = LOGIC_COMPONENT_ERR;

    private int major = TEST_MESSAGE; // <-- this the default

    private int minor;

    private String minorMessage;
    private String majorString;

    // chained exception can be collected
    private Throwable cause;

    // default constructor
    public KeyManagerException() {
        super();
    }

    // long constructor
    public KeyManagerException(int major, int minor, String minorMessage) {

        super(minorMessage);

        if (major > 0 && major <= LAST_MAJOR_CODE) {
            this.major = major;
        }

        this.minor = minor;
        this.minorMessage = minorMessage;

        setMajorString();
    }

    // major code constructor
    public KeyManagerException(int major) {
        if (major > 0 && major <= LAST_MAJOR_CODE) {
            this.major = major;
        }

        setMajorString();
    }

    // looks up the message for the major code
    private void setMajorString() {

        majorString = this.getString(major);
    }

    // maps a major code to its message from the catalog
    private String getString(int majorInt) {
        return epr.getString(majorMessageKeys[majorInt]);
    }

    /**
     * Constructor intended for when the
     * user wants to display a custom message.
     *
     * @param messageJustInEnglish the message to display.
     */

    public KeyManagerException(String messageJustInEnglish) {
        super(messageJustInEnglish);
    }

    /**
     * Constructor intended for when the
     * user wants to display a message from the message bundle.
     *
     * @param message the message, or its key in the message bundle.
     * @param isI18Nsource true if this message came from the i18n facility
     */
    public KeyManagerException(String message, boolean isI18Nsource) {

        super(isI18Nsource ? epr.getString(message) : message);
    }

    /**
     * Constructor that ignores both of its arguments.
     *
     * @param objectIDBytes a byte array providing more data about this exception.
     * @param messageStringID the message associated to the object being passed in.
     */
    public KeyManagerException(byte[] objectIDBytes, String messageStringID) {
    }

    /**
     * Constructor intended for when some throwable was processed and now an
     * explanation of the chain is necessary.
     *
     * @param message The message text to display when this message is being processed.
     * @param throwable The throwable object that caused this exception to be thrown.
     */
    public KeyManagerException(String message, Throwable throwable) {

        super(message);

        if (throwable != null) {
            initCause(throwable);
        }
    }

    /**
     * Constructor invoked when an error of some kind is received and needs to
     * be propagated as this exception.
     *
     * @param throwable an exception of some kind.
     */
    public KeyManagerException(Throwable throwable) {
        super();

        initCause(throwable);
    }

    /**
     * Getter for retrieving the major error code for this exception.
     *
     * @return an integer major code.
     */
    public int getMajor() {
        return major;
    }

    /**
     * Getter for retrieving the major code's associated message.
     *
     * @return a String major code.
     */
    public String getMajorString() {
        return majorString;
    }

    /**
     * Getter for retrieving the minor error code for this exception.
     *
     * @return an integer that may or may not be related to the major code.
     */
    public int getMinor() {
        return minor;
    }

    /**
     * Setter for minor messages.
     *
     * @param minor The minor code to set.
     * @param messageText the text associated to the minor code.
     */
    public void setMinor(int minor, String messageText) {
        this.minor = minor;
        this.minorMessage = messageText;
    }

    /**
     * Returns the stored cause.
     */
    public Throwable getCause() {
        return cause;
    }

    /**
     * Entry point to provide the base cause of this exception.
     */
    public Throwable initCause(Throwable cause) {
        super.initCause(cause);

        this.cause = cause; // store this copy so that we can display the right stuff later
        return this;
    }

    /**
     * The String printer. Appends the cause, if any, to the standard output.
     */
    public String toString() {
        String returnString = super.toString(); // class name and message

        if (cause != null && cause != this) {
            returnString += causeSeparator + cause.toString() + "";
        }
        return returnString;
    }

    /**
     * Text placed between this exception's text and its cause's text.
     */
    private static String causeSeparator = decodeChars(xorChars(""));

    // single characters get an extra mask; longer strings pass through unchanged
    private static char[] xorChars(String s) {
        char chars[] = s.toCharArray();
        if (chars.length == 0) return chars;
        switch (chars.length) {
            case 0:
            case 1:
                chars[0] ^= '^';
                break;
            default:
                break;
        }
        return chars;
    }

    private static String decodeChars(char cchars[]) {
        for (int i = 0; i < cchars.length; i++) {
            switch (i % 5) {
                case 0:
                    cchars[i] ^= 'O';
                    break;
                case 1:
                    cchars[i] ^= ';';
                    break;
                case 2:
                    cchars[i] ^= '#';
                    break;
                case 3:
                    cchars[i] ^= '4';
                    break;
                default:
                    cchars[i] ^= '^';
                    break;
            }
        }
        return new String(cchars).intern();
    }
}

package com.ibm.keymanager;

import com.ibm.keymanager.config.Config;
import com.ibm.keymanager.util.log.LogFormatter;
import com.ibm.misc.HexDumpEncoder;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class provides logging functionality based on a specified list of
 * components.
 * The standard use is:
 * <code>if (debug.isOn(debug.ADMIN)) {debug.trace(...);}</code>
 * example:<br>
 * <code>private KMSDebug debug = KMSDebug.getInstance();</code>
 * <br><br>
 * When initializing, the caller passes the configuration that may include the
 * <code>DEBUG</code> parameter.
 * Each value in this parameter corresponds to a component ID that is then used to
 * (potentially) display debug information.
 */
public class KMSDebug {

    // handler types for logging handlers as
    // constants selected from the configuration.
    static final String TYPE_CONSOLE = decodeChars(xorChars(""));
    static final String TYPE_SIMPLE_FILE = decodeChars(xorChars(""));

    // configuration keys for the handler.
    static final String HANDLER_TYPE = decodeChars(xorChars(""));
    static final String HANDLER_FILE = decodeChars(xorChars(""));

    // loggable component IDs; values passed to the isOn method.
    public final static String AUDIT       = decodeChars(xorChars(""));
    public final static String SERVER      = decodeChars(xorChars(""));
    public final static String DRIVETABLE  = decodeChars(xorChars(""));
    public final static String CONFIG      = decodeChars(xorChars(""));
    public final static String ADMIN       = decodeChars(xorChars(""));
    public final static String TRANSPORT   = decodeChars(xorChars(""));
    public final static String LOGIC       = decodeChars(xorChars(""));
    public final static String KEYSTORE    = decodeChars(xorChars(""));
    public final static String ALL         = decodeChars(xorChars("")); // for all components.
    public final static String CONSOLE     = decodeChars(xorChars(""));
    public final static String NONE        = decodeChars(xorChars(""));

    // key of the debug setting, read from the runtime or from the configuration
    final static String DEBUG              = decodeChars(xorChars(""));

    // messages and names used by this class
    private static String[] strings = {
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars(""))
    };

    // logging method object
    private Logger logger = Logger.getLogger(strings[4]);

    // handler object
    private Handler handler = new ConsoleHandler(); // the default handler

    // protect against re-init
    private boolean inited;

    // used for keeping track of what the runtime has told us (if anything)
    private static boolean runtimeSet;

    // list of strings that determine what is traced
    private static List args = new ArrayList();

    /**
     * The last one of "this".
     */
    private static KMSDebug debug;

    // Protected constructor; this has been implemented as a singleton.
    // Set logging level to ALL in anticipation of knowing from the
    // configuration what the client really wants.
    protected KMSDebug() {

        handler.setFormatter(new LogFormatter()); // defaults to console
        handler.setLevel(Level.ALL); // default level change
        logger.addHandler(handler);
        logger.setLevel(Level.ALL);

    }

    // static initializer; determine what the runtime has asked us to do.
    static {

        // read the runtime's debug setting, if any

        String runTimeDebug = (String) AccessController.doPrivileged(new DebugPropertyAction());

        // check if the runtime told us to do something
        if (runTimeDebug != null) { // we were told to do something

            runTimeDebug = runTimeDebug.toLowerCase();
            if (runTimeDebug.equals(decodeChars(xorChars("")))) { // show the options
                Help();
            } else { // what were they asking?
                String comma = "";
                if (runTimeDebug.indexOf("") > 0) {
                    comma = "";
                }

                StringTokenizer st = new StringTokenizer(runTimeDebug, comma);
                while (st.hasMoreTokens()) {
                    String s = st.nextToken().trim();
                    args.add(s);
                }
            }
            runtimeSet = true;
        }

        if (!args.contains(CONSOLE)) { // if it's not already there
            args.add(CONSOLE); // console is the default out stream
        }
    }

    /**
     * Static method to give callers access to this instance.
     *
     * @return the singleton logger
     */
    public static synchronized KMSDebug getInstance() {

        if (debug == null) {
            debug = new KMSDebug();
        }
        return debug;
    }

    /**
     * Make a file-based logger that can be toggled via the configuration if it
     * wasn't set by the runtime invocation.
     *
     * @param key_mgr_props the server configuration
     *
     * @throws KeyManagerException an exception that may occur while building the logging system
     */
    public void init(Config key_mgr_props) throws KeyManagerException {

        if (inited == true || logger == null) {
            return;
        }
        inited = true;

        // decide what to trace based on the configuration if we weren't told to by the runtime
        if (runtimeSet == false) {

            String propertyValue = null;
            try {
                propertyValue = (String) key_mgr_props.get(DEBUG);
            } catch (KeyManagerException kme) {
            }

            if (propertyValue == null) { // some problem reading the setting
                debug.trace(ALL, getClass().getName(), strings[2], strings[1]);
                args.add(CONSOLE); // trace whatever we can get
            } else { // success
                // tokenize and stuff them into our args list

                propertyValue = propertyValue.toLowerCase();

                String comma = "";
                if (propertyValue.indexOf("") > 0) {
                    comma = "";
                }

                StringTokenizer st = new StringTokenizer(propertyValue, comma);
                while (st.hasMoreTokens()) {
                    String s = st.nextToken().trim();
                    args.add(s);
                }

                if (!args.contains(CONSOLE)) { // if it's not already there
                    args.add(CONSOLE); // console is the default out stream
                }
            }
        } // runtime told us to do something

        // now create/modify our logger depending on the configuration.
        String propertyValue = null;

        try {
            propertyValue = (String) key_mgr_props.get(HANDLER_TYPE);
        } catch (KeyManagerException kme) {
        }

        // manage the handler

        if (propertyValue != null) { // the configuration names a handler
            if (propertyValue.equalsIgnoreCase(TYPE_SIMPLE_FILE)) { // make a file handler
                String fileName;
                try {
                    fileName = (String) key_mgr_props.get(HANDLER_FILE);
                } catch (KeyManagerException kme) {
                    throw kme;
                }

                if (fileName == null) { // no file name configured
                    throw new KeyManagerException(strings[0]);
                }

                try {
                    File file = new File(fileName);
                    if (!file.exists()) {
                        File parent = file.getParentFile();
                        if (parent != null && !parent.exists()) {
                            parent.mkdirs();
                        }
                    }
                    Handler fileHandler = new FileHandler(fileName, true);
                    logger.removeHandler(handler); // get rid of the existing console handler
                    handler = fileHandler;
                } catch (IOException ioe) {
                    throw (KeyManagerException) (new KeyManagerException()).initCause(ioe);
                }

                handler.setLevel(Level.ALL);
                handler.setFormatter(new LogFormatter());

                logger.addHandler(handler);
            } else if (!propertyValue.equalsIgnoreCase(CONSOLE)) { // handler
                // was set in the configuration but is not recognized,
                // throw an exception so that the admin can remedy.
                throw new KeyManagerException(strings[3]);
            }
        }
    }

    /**
     * Call to determine whether or not to trace for a given string.
     *
     * @param methodStringID The component ID to check.
     *
     * @return boolean value indicating whether this component of the server is being traced
     */
    public boolean isOn(String methodStringID) {

        methodStringID = methodStringID.toLowerCase();
        synchronized (args) {
            // check for encumbrances that would cause us to not trace at all
            if (args == null) {
                return false;
            } else if (methodStringID.equals(NONE)) {
                return false;
            } else if (args.contains(methodStringID)) { // trace what we were told to
                return true;
            } else if (args.contains(ALL)) {
                return true;
            } else if (args.equals(CONSOLE)) {
                return true;
            } else if (args.contains(NONE)) {
                return false;
            } else {
                return false;
            }
        }
    }

    /**
     * <p>
     * Display debugging information not reflecting entry, exit, or exception.
     * Typically, the caller checks isOn before calling this method for performance
     * reasons, but doesn't need to. This is the signature for just an info message.
     * </p>
     *
     * @param methodStringID The ID to shape the response.
     * @param className The packaged class name to invoke
     * @param methodName The method name
     * @param msgText The text to display
     */
    public void trace(String methodStringID, String className, String methodName, String msgText) {

        if (isOn(methodStringID) && logger != null) {
            logger.logp(Level.ALL, className, methodName, msgText);
        }
    }

    /**
     * <p>
     * Display debugging with parameters not reflecting entry, exit, or exception.
     * Typically, the caller checks isOn before calling this method for performance
     * reasons, but doesn't need to.
     * </p>
     *
     * <p>
     * This is the signature that takes information and formats it into the specified
     * string.
     * </p>
     *
     * @param methodStringID The ID to shape the response.
     * @param className The packaged class name to invoke
     * @param methodName The method name
     * @param msgText The text to display
     * @param parameters A collection of parameters that are parsed in the text
     */
    public void trace(String methodStringID, String className, String methodName,
            String msgText, Object[] parameters) {

        if (isOn(methodStringID) && logger != null) {
            logger.logp(Level.ALL, className, methodName, msgText, parameters);
        }
    }

    /**
     * <p>
     * Display debugging information as a hex dump not reflecting entry, exit,
     * or exception. Typically, the caller checks isOn before calling this method for performance
     * reasons, but doesn't need to. This is the signature for dumping one byte array.</p>
     *
     * @param methodStringID The ID to shape the response.
     * @param className The packaged class name to invoke
     * @param methodName The method name
     * @param bytes The bytes to dump
     */
    public void trace(String methodStringID, String className, String methodName, byte[] bytes) {

        if (isOn(methodStringID) && logger != null) {
            HexDumpEncoder encode = new HexDumpEncoder();
            String outString = encode.encode(bytes);

            logger.logp(Level.ALL, className, methodName, outString);
        }
    }

    /**
     * <p>
     * Display debugging information packed within an exception.
     * Typically, the caller checks isOn before calling this method for performance
     * reasons, but doesn't need to. This is the signature for just an exception object.
     * </p>
     *
     * @param methodStringID The ID to shape the response.
     * @param className The packaged class name to invoke
     * @param methodName The method name
     * @param exception The exception passed in by the caller
     */
    public void trace(String methodStringID, String className, String methodName, Throwable exception) {

        if (isOn(methodStringID) && logger != null) {
            logger.logp(Level.ALL, className, methodName, "", exception);
        }
    }

    /**
     * <p>
     * Display debugging information packed within an exception and with some additional
     * information. Typically, the caller checks isOn before calling this method for performance
     * reasons, but doesn't need to.
     * </p>
     *
     * @param methodStringID The ID to shape the response.
     * @param className The packaged class name to invoke
     * @param methodName The method name
     * @param additionalText This would be the additional text
     * @param exception The exception passed in by the caller
     */
    public void trace(String methodStringID, String className, String methodName,
            String additionalText, Throwable exception) {

        if (isOn(methodStringID) && logger != null) {
            logger.logp(Level.ALL, className, methodName, additionalText, exception);
        }
    }

    /**
     * <p>
     * Display debugging entry information. Provides no parameters as to what
     * the method took as input.
     * </p>
     *
     * @param methodStringID The ID to shape the response.
     * @param className The packaged class name to invoke
     * @param methodName The method name
     */
    public void entry(String methodStringID, String className, String methodName) {

        if (isOn(methodStringID) && logger != null) {
            logger.entering(className, methodName);
        }
    }

    /**
     * <p>Display debugging entry information.</p>
     *
     * @param methodStringID The ID to shape the response.
     * @param className The packaged class name to invoke
     * @param methodName The method name
     * @param parameters The method's input parameters.
     */
    public void entry(String methodStringID, String className, String methodName, Object[] parameters) {

        if (isOn(methodStringID) && logger != null) {
            logger.entering(className, methodName, parameters);
        }
    }

    /**
     * <p>
     * Display debugging exit information. Provides no return value.
     * </p>
     *
     * @param methodStringID The ID to shape the response.
     * @param className The packaged class name to invoke
     * @param methodName The method name
     */
    public void exit(String methodStringID, String className, String methodName) {

        if (isOn(methodStringID) && logger != null) {
            logger.exiting(className, methodName);
        }
    }

    /**
     * <p>
     * Display debugging exit information. Provides the single parameter as to what
     * the method was returning in byte form.
     * </p>
     *
     * @param methodStringID The ID to shape the response.
     * @param className The packaged class name to invoke
     * @param methodName The method name
     * @param returnvalue The returned value
     */
    public void exit(String methodStringID, String className, String methodName, byte returnvalue) {

        if (isOn(methodStringID) && logger != null) {
            logger.exiting(className, methodName, new Byte(returnvalue));
        }
    }

    /**
     * <p>
     * Display debugging exit information. Provides the single parameter as to what
     * the method was returning in short form.
     * </p>
     *
     * @param methodStringID The ID to shape the response.
     * @param className The packaged class name to invoke
     * @param methodName The method name
     * @param returnvalue The returned value
     */
    public void exit(String methodStringID, String className, String methodName, short returnvalue) {

        if (isOn(methodStringID) && logger != null) {
            logger.exiting(className, methodName, new Short(returnvalue));
        }
    }

    /**
     * <p>
     * Display debugging exit information. Provides the single parameter as to what
     * the method was returning in integer form.
     * </p>
     *
     * @param methodStringID The ID to shape the response.
     * @param className The packaged class name to invoke
     * @param methodName The method name
     * @param returnvalue The returned value
     */
    public void exit(String methodStringID, String className, String methodName, int returnvalue) {

        if (isOn(methodStringID) && logger != null) {
            logger.exiting(className, methodName, new Integer(returnvalue));
        }
    }

    /**
     * <p>
     * Display debugging exit information. Provides the single parameter as to what
     * the method was returning in long form.
     * </p>
     *
     * @param methodStringID The ID to shape the response.
     * @param className The packaged class name to invoke
     * @param methodName The method name
     * @param returnvalue The returned value
     */
    public void exit(String methodStringID, String className, String methodName, long returnvalue) {

        if (isOn(methodStringID) && logger != null) {
            logger.exiting(className, methodName, new Long(returnvalue));
        }
    }

    /**
     * <p>
     * Display debugging exit information. Provides the single parameter as to what
     * the method was returning in boolean form.
     * </p>
     *
     * @param methodStringID The ID to shape the response.
     * @param className The packaged class name to invoke
     * @param methodName The method name
     * @param returnvalue The returned value
     */
    public void exit(String methodStringID, String className, String methodName, boolean returnvalue) {

        if (isOn(methodStringID) && logger != null) {
            logger.exiting(className, methodName, new Boolean(returnvalue));
        }
    }

    /**
     * <p>
     * Display debugging exit information. Provides the single returned object.
     * </p>
     *
     * @param methodStringID The ID to shape the response.
     * @param className The packaged class name to invoke
     * @param methodName The method name
     * @param returnvalue The returned value
     */
    public void exit(String methodStringID, String className, String methodName, Object returnvalue) {

        if (isOn(methodStringID) && logger != null) {
            logger.exiting(className, methodName, returnvalue);
        }
    }

    /**
     * <p>
     * Print the trace options to standard error and exit.
     * </p>
     */
    public static void Help() {

        System.err.println();
        System.err.println(strings[7]);
        System.err.println(strings[14]);
        System.err.println(strings[12]);
        System.err.println(strings[10]);
        System.err.println(strings[9]);
        System.err.println(strings[6]);
        System.err.println(strings[13]);
        System.err.println(strings[11]);
        System.err.println(strings[8]);
        System.err.println(strings[5]);
        System.exit(0);
    }

    /**
     * Update the trace setting from the configuration.
     *
     * @param key_mgr_properties the server configuration
     */
    public void refresh(Config key_mgr_properties) {

        String propertyValue = null;
        try {
            propertyValue = (String) key_mgr_properties.get(DEBUG);
        } catch (KeyManagerException kme) {
            debug.trace(SERVER, getClass().getName(), strings[16], kme);
        }

        if (propertyValue == null) { // some problem reading the setting
            debug.trace(ALL, getClass().getName(), strings[16], strings[15]);

        } else { // success

            // tokenize and stuff them into a new list
            propertyValue = propertyValue.toLowerCase();
            String comma = "";
            if (propertyValue.indexOf("") > 0) {
                comma = "";
            }
            StringTokenizer st = new StringTokenizer(propertyValue, comma);

            synchronized (args) {
                args.clear();

                while (st.hasMoreTokens()) {
                    String s = st.nextToken().trim();
                    args.add(s);
                }

                if (!args.contains(CONSOLE)) { // if it's not already there
                    args.add(CONSOLE);
                }
            }
        }
    }

    /**
     * Flush and close the handler and release the logger and the singleton.
     *
     * @throws KeyManagerException declared for callers
     */
    public void shutdown() throws KeyManagerException {
        handler.flush();
        try {
            handler.close();
        } catch (SecurityException se) {
            // it's okay if this throws an exception, we want to disconnect from the handler anyway
        }
        logger.removeHandler(handler);

        // drop our logger and handler; later callers will need to create new objects
        logger = null;
        handler = null;
        this.inited = false;
        debug = null;
    }

    // single characters get an extra mask; longer strings pass through unchanged
    private static char[] xorChars(String s) {
        char chars[] = s.toCharArray();
        if (chars.length == 0) return chars;
        switch (chars.length) {
            case 0:
            case 1:
                chars[0] ^= 'b';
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
                    cchars[i] ^= 's';
                    break;
                case 1:
                    cchars[i] ^= '+';
                    break;
                case 2:
                    cchars[i] ^= 'O';
                    break;
                case 3:
                    cchars[i] ^= 'i';
                    break;
                default:
                    cchars[i] ^= 'b';
                    break;
            }
        }
        return new String(cchars).intern();
    }
}

/*
 * Runs a single server instance that loads configuration, auditing and key groups, then brings key
 * management up and waits until it is halted. The private constructor calls initialize (config,
 * debug, output redirection, audit, key groups) and then initServices (drive table, rotating audit
 * log, admin service, keystore loader, shutdown hook), so initServices relies on the fields
 * initialize sets. run() may launch a one-time external process, calls startKeyManagement, then
 * blocks on stateLock while the static state is STATE_RUNNING; halt() and stop() change that
 * shared state. startKeyManagement loads the keystore, validates flag settings, loads key
 * managers, starts the admin service, checks every configured symmetric key alias through
 * loadAllKeys and loadAndCheckKey, and finally runs the worker. Most failure paths there set state
 * to -1, clear the keystore loader, record a failed audit event and return, and run() then exits
 * with -1.
 */
package com.ibm.keymanager;

import com.ibm.crypto.pkcs11impl.provider.PKCS11Key;
import com.ibm.jsse2.IBMJSSEProvider2;
import com.ibm.keymanager.admin.AdminService;
import com.ibm.keymanager.audit.Audit;
import com.ibm.keymanager.audit.AuditAttribute;
import com.ibm.keymanager.audit.AuditOutcome;
import com.ibm.keymanager.audit.AuditSource;
import com.ibm.keymanager.audit.CommandAuditEvent;
import com.ibm.keymanager.audit.KeyStoreAuditEvent;
import com.ibm.keymanager.audit.xmllog.RotatingXmlLog;
import com.ibm.keymanager.config.Config;
import com.ibm.keymanager.datacollection.EKMKeyStoreInfoFW;
import com.ibm.keymanager.datacollection.EKMKeyStoreInfoProvider;
import com.ibm.keymanager.datacollection.EKMPrivateKey;
import com.ibm.keymanager.datacollection.EKMSecretKey;
import com.ibm.keymanager.drivetable.DriveTable;
import com.ibm.keymanager.drivetable.DriveTableEntry;
import com.ibm.keymanager.i18n.MessageCatalog;
import com.ibm.keymanager.keygroups.GroupKey;
import com.ibm.keymanager.keygroups.KeyGroupManager;
import com.ibm.keymanager.keystore.KeyStoreLoader;
import com.ibm.keymanager.logic.Logic;
import com.ibm.keymanager.logic.ProviderCryptoHelper;
import com.ibm.keymanager.transport.ConnectionHandler;
import com.ibm.keymanager.transport.MessageHeader;
import com.ibm.keymanager.transport.Transport;
import com.ibm.keymanager.transport.TransportMessage;
import com.ibm.keymanager.util.SecureAndSmudgePWs;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.JarURLConnection;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.text.Collator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;

/**
 * Main class for the KMS
 */
public class EKMServer implements Runnable {

	/**
	 * Command-line arguments; args[0] is used as the configuration path for config.init,
	 * SecureAndSmudgePWs, config.write and the worker's arguments, so callers must pass at least
	 * one argument.
	 */
	private String[] args;
	/**
	 * Option names mapped to values; startKeyManagement, processCommand and listDriveEntries look
	 * names up with the primary-strength collator rather than with get(), so a name matches
	 * whatever its case or accents.
	 */
	private HashMap options = new HashMap();
	/**
	 * Instance initializers run after the class's static initializers, so the strings table is
	 * already filled when these catalogs are fetched.
	 */
	private MessageCatalog messages = MessageCatalog.getInstance(strings[132]);
	private MessageCatalog errorMessages = MessageCatalog.getInstance(strings[131]);
	private Config config;
	private KMSDebug debug;
	private Audit audit;
	private DriveTable driveTable;
	private AdminService admin;
	/**
	 * Read once at class load; listDriveEntries appends it after each drive-table entry it prints.
	 */
	private static String lineSeparator = System.getProperty(charsToString(xorToChars("")));
	
	private KeyGroupManager keyGroupManager;
	private WorkerThread worker;
	private KeyStore keyStore;
	private RotatingXmlLog auditLog;
	private KeyManagerContext connection;
	
	/**
	 * Config key whose value is the audit log path passed to RotatingXmlLog.getInstance in
	 * initServices.
	 */
	private static final String auditLogKey=charsToString(xorToChars(""));
	
	/**
	 * Config key for the audit timeout, read as whole seconds and turned into milliseconds in
	 * initServices.
	 */
	private static final String auditTimeoutKey=charsToString(xorToChars(""));
	
	/**
	 * Config key for the audit rollover count; initServices keeps -1 when it is missing or not an
	 * integer.
	 */
	private static final String auditCountKey=charsToString(xorToChars(""));
	
	private KeyStoreLoader keyStoreLoader;
	
	//guards launching the external process
	private static Object processLock=new Object();
	
	//flag to indicate the current state of the server - running, stopped, halting, error, 
	private static int state = 0;
	/**
	 * Monitor for state changes: run() waits on it while the state is STATE_RUNNING and halt()
	 * notifies it.
	 */
	private static final String stateLock=charsToString(xorToChars(""));

	/**
	 * State values; failure paths throughout also set state to -1, which run() treats as a reason
	 * to exit with -1.
	 */
	public static final int STATE_STOPPED = 0;
	public static final int STATE_RUNNING = 1;
	public static final int STATE_HALTING = 2;

	/**
	 * Handler pool created by run() only in server or client run mode, once a connection is
	 * available.
	 */
	private HandlerPool keyLoader;
	
	/**
	 * The next three values are passed as the exception text of recordAudit when a key fails its
	 * checks or the symmetric key set cannot be loaded.
	 */
	private static final String keyLengthError=charsToString(xorToChars(""));
	private static final String symmetricKeyError=charsToString(xorToChars(""));
	private static final String keyAccessError=charsToString(xorToChars(""));
	/**
	 * Table of every text value the class uses, each built by charsToString(xorToChars(...)) and
	 * referenced by index everywhere; inserting or removing an entry shifts every later index, so
	 * new entries must go at the end.
	 */
	private static final String[] strings={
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
		charsToString(xorToChars("")),
		charsToString(xorToChars("")),
		charsToString(xorToChars("")),
		charsToString(xorToChars(""))
	};

	/**
	 * Created on the first prompt and then reused, so input already buffered by the reader is not
	 * lost between prompts.
	 */
	private BufferedReader consoleReader = null;
	/**
	 * Its strength is set to PRIMARY in the static block, so option-name comparisons ignore case
	 * and accent differences.
	 */
	private static final Collator collator = Collator.getInstance();
	/**
	 * Static, so once loadAndCheckKey gets the password from config or from the console it is
	 * reused for every later alias without prompting again.
	 */
	private static String cachedPassword = null;
	/**
	 * Public streams; fallbackOut below captures stdOut's value at class load and does not follow
	 * later reassignments of stdOut.
	 */
	public static InputStream stdIn = System.in;
    public static OutputStream stdOut = System.out;
    /**
     * Set true only at the end of a successful initialize.
     */
    private static boolean initialized = false;
    /**
     * Where sendMessage writes a framed message when transport is null.
     */
    private static OutputStream fallbackOut = stdOut;
    private static InputStream fallbackIn;
    
	private AdminSession keyService;
	/**
	 * When this is null, sendMessage writes to fallbackOut instead of sending.
	 */
	private Transport transport = null;	


    /**
     * Set both by the constructor and by createInstance; getInstance returns it as is.
     */
    private static EKMServer instance = null;

    /**
     * The next four run-mode values are compared case-insensitively with runMode in initialize and
     * run.
     */
    public static String serverRunMode = charsToString(xorToChars(""));
    public static String clientRunMode = charsToString(xorToChars(""));
    public static String consoleMode = charsToString(xorToChars(""));
    public static String localMode = charsToString(xorToChars(""));
    
    /**
     * Filled in initialize from a system property, defaulting to an empty string; decides output
     * redirection and whether run() waits for a connection.
     */
    public static String runMode;
    
    /**
     * Cached by getVersion through loadClass so the class is resolved only once.
     */
    static Class ownerClass;

    static {
        // PRIMARY makes collator.compare return 0 for strings that differ only in case or accents.
        collator.setStrength(Collator.PRIMARY);
        // Registered at class load, before any SSL key managers are loaded in startKeyManagement.
        Security.addProvider(new IBMJSSEProvider2());
    }

    /**
     * <p>
     * Constructor for the EKMServer class.
     * </p>
     * 
     * @param args
     *            the command line arguments
     * @throws KeyManagerException
     */
    private EKMServer(String[] args) throws KeyManagerException {
        // initialize must run first because initServices reads config, debug and audit, which
        // initialize sets.
        this.args = args;
        initialize();
        initServices();
        instance = this;
    }

    /**
     * <p>
     * Gets the single instance of the server, creating it on the first call.
     * </p>
     * 
     * @param args
     *            the command line arguments that were passed to the server.       
     * @return an instance of the EKMServer.
     * @throws KeyManagerException
     */
    public static synchronized EKMServer createInstance(String[] args) throws KeyManagerException{
        // Synchronized so two concurrent first calls cannot build two servers; once an instance
        // exists, later args are ignored.
        if (instance == null) {
        	instance = new EKMServer(args);
            
        }
        return instance;
    }
    
    /**
     * <p>
     * Returns this server instance.
     * </p>
     * @return the instance of the EKMServer.
     * @throws KeyManagerException
     */
    public static EKMServer getInstance() throws KeyManagerException {
    	// Returns null until createInstance has succeeded.
    	return instance;
    }
    
    /**
     * Builds the services that depend on config and audit; a failure to get the drive table exits
     * with -1 and an audit log failure exits with -3.
     */
    public void initServices() throws KeyManagerException {
    	
        try {
            driveTable = DriveTable.getInstance(this.config, this.audit, null);

        } catch (Exception e) {
        	System.out.println(messages.getMessage(strings[1]));
            System.exit(-1);
        }
        // Defaults kept when the settings are missing or not numeric, because both parse attempts
        // swallow every exception.
        long timeout = 0;
        int rollover = -1;


        try {
            // The configured value is in seconds; for example "30" gives 30 * 1000 = 30000
            // milliseconds.
            timeout = 1000L * (new Long((String) config.get(auditTimeoutKey)).longValue());
        } catch (Exception e) {
        }
        try {
            rollover = (new Integer((String) config.get(auditCountKey))).intValue();
        } catch (Exception e) {
        }


        try {
            auditLog = RotatingXmlLog.getInstance((String)config.get(auditLogKey),timeout,rollover);
        } catch (Exception e) {
            System.out.println(messages.getMessage(strings[2]) + strings[0] + e.getMessage());
            System.exit(-3);
        }
        
        // The admin service shares the same config, debug, audit and drive table objects built
        // above.
        admin = new AdminService(this.config, this.debug, this.audit, this.driveTable);


        // startKeyManagement recreates the loader through the same call when stop or a failure has
        // set this field to null.
        keyStoreLoader = KeyStoreLoader.getInstance(config,debug);

        // Shutdown hook to be run in case the server is terminated
        ServerShutdownHook ekmSh=new ServerShutdownHook(this,this);
        // Registered only after the services exist, so the hook has a fully built server to work
        // with.
        Runtime.getRuntime().addShutdownHook(ekmSh);
        
               
    }

    /**
     * <p>
     * Initialization for the EKMServer.
     * </p>
     * 
     * @throws KeyManagerException
     */
    private void initialize() throws KeyManagerException {

        try {
            // args[0] is read before the length check below; with no arguments this throws, the
            // exception is printed and startup continues.
            SecureAndSmudgePWs.getInstance(args[0],true);
        } catch (Exception e) {
        	System.out.println(strings[172]);

        	e.printStackTrace();
        }

        config = Config.getInstance(strings[169]);
        try {
        	// An empty argument array falls back to config.init() with no path.
        	if(args.length!=0)
        		config.init(args[0]);
        	else
        		config.init();
        } catch (Exception e) {
        	// Config failure is fatal: the message names the path when one was given, then the
        	// process exits with -1.
        	if(args!=null && args.length>0)
        		System.out.println(messages.getMessage(strings[2])+strings[166]+args[0] +" " + messages.getMessage(strings[171]));
        	else
        		System.out.println(messages.getMessage(strings[2])+strings[166] + messages.getMessage(strings[168]));

            System.exit(-1);
            
        }
        // Debug is initialized only after config, because init reads its settings from it.
        debug = KMSDebug.getInstance();
        debug.init(config);
                
        //check to see if we're running as a client or as a server only
        runMode=System.getProperty(strings[165], "");
        
        // redirect the output and error streams
        if(!runMode.equalsIgnoreCase(EKMServer.serverRunMode) &&
        		!runMode.equalsIgnoreCase(EKMServer.clientRunMode)){
        		
        		String appConfig = null;
        		try{
        			// A missing value is tolerated; the log files then keep their bare names.
        			appConfig = (String) config.get(strings[174]);
        		}catch(KeyManagerException ex){}
        	
	        	try{
	        	
	        		String outLogName = strings[173];
	        		String errLogName = strings[170];
	        	
	        		// The logs go next to the configured file only when that file exists and has a
	        		// parent directory; otherwise the names are resolved against the working
	        		// directory.
	        		if(appConfig!=null){
	        			File log = new File(appConfig);
	        			if(log.exists()){
	        				File parentDir = log.getParentFile();
	        				
	        				if(parentDir!=null){
	        					String parentDirName = parentDir.getPath();
	        					
	        					outLogName = parentDirName + System.getProperty(strings[167]) +
	        						strings[173];
	        					errLogName = parentDirName + System.getProperty(strings[167]) +
	        						strings[170];
	        					
	        				}
	        			}
	        		}
	        		
	        		// Any failure while opening the logs is swallowed and leaves the original
	        		// streams in place.
	        		FileOutputStream fosOut = new FileOutputStream(outLogName);
	        		System.setOut(new PrintStream(fosOut));
	        		
	        		FileOutputStream fosErr = new FileOutputStream(errLogName);
	        		System.setErr(new PrintStream(fosErr));
	        		
	        		System.out.println(strings[164]);
	        		
	        	}catch(Exception ex){}
	        } 
        
        // Audit failure is fatal and exits with -2.
        try {
            audit = Audit.getInstance();
            audit.init(config);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            System.exit(-2);
        }

        // record the server start if auditing is on
        try {
            // The server start is recorded only when this audit category is enabled; audit errors
            // are only traced.
            if (audit.isOn(strings[62], strings[141]))
                audit.record(new CommandAuditEvent(this, strings[43], new AuditSource(strings[51]),
                                             new AuditAttribute(strings[51], strings[61]),
                                             new AuditOutcome(true)));
        } catch (KeyManagerException auditE) {
        	debug.trace(strings[7],strings[5],strings[50],auditE);
        }

        // Key group failure is fatal and exits with -2; loadAndCheckKey and loadAllKeys depend on
        // this manager.
        try {
            keyGroupManager = new KeyGroupManager();
            keyGroupManager.init(this.config, this.audit);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            System.exit(-2);
        }
        initialized=true;
    }

    /**
     * Looks up a config value. If the value isn't found, it checks
     * again with the part of the key after the first separator and
     * traces the result.
     * 
     * @param config
     * @param key
     * @return value of key if found, otherwise null
     * @throws KeyManagerException
     */
    private Object lookupConfig(Config config, String key) throws KeyManagerException {
        Object value = config.get(key);
        if (value == null) {
            value = config.get(key.substring(key.indexOf("") + 1));
            if (value == null) {
                debug.trace(strings[187],
                        getClass().getName(),
                        strings[186],
                        key+strings[185]);
            } else {
                debug.trace(strings[187],
                        getClass().getName(),
                        strings[186],
                        key+""+value);
            }
        }
        return value;
    }

    /**
     * Run method for this server.
     */
    public void run() {
        // Starts key management and blocks until the server is halted; exits the process with -1
        // on any exception or when state ends at -1.
        debug.entry(strings[7],strings[5],strings[50]);
        
    	try {
        	
        	// launch the external process once and mark it in the config
        	if(this.runMode.indexOf(strings[59])!=-1){
				try{
					String val = null;
					val = (String) config.get(strings[53]);
        
					debug.trace(strings[7],strings[64],strings[46], val);
        			// The process runs when the config flag is missing or differs from the done
        			// marker (ignoring case); after a run the flag is set, so later starts skip
        			// it.
        			if(val == null || (val!=null && !val.equalsIgnoreCase(strings[55])))
        			{
        				debug.trace(strings[7],strings[5],strings[48],strings[57]);
        				// Serializes launches so two callers cannot start the process at the same
        				// time.
        				synchronized(processLock){
	        				Process p = null;
	        				p=Runtime.getRuntime().exec(strings[63]);	        				
	        				try{
	        					InputStream is;
	        					is = p.getInputStream();
	        					InputStreamReader isr = new InputStreamReader(is);
	        					BufferedReader br = new BufferedReader(isr);
	        					String line;
	        				
	        					// Reads the child's output to the end before waitFor, so the child
	        					// cannot stall on a full output pipe; each line goes to the trace.
	        					while ((line = br.readLine()) != null) {
	        						debug.trace(strings[7],strings[64],strings[49], line);
	        					}
	        				}catch(Exception ex){}
	        				if(p!=null) p.waitFor();
	        				// Marks the process as done in the config only after it has exited.
	        				config.add(strings[53], strings[55]);
							Thread.sleep(10L);
							debug.trace(strings[7],strings[5],strings[48],strings[44]);
	        			}
        			}
				}catch(Exception e){
	        		debug.entry(strings[7],strings[5],strings[52]);
	        		debug.trace(strings[7],strings[5],strings[50], e);
	        	}
        	}
        	debug.entry(strings[7],strings[5],strings[56]);
			// On failure this leaves state at -1 and returns normally, which is handled after the
			// wait below.
			startKeyManagement();
			if(this.runMode.equalsIgnoreCase(EKMServer.serverRunMode) ||
					this.runMode.equalsIgnoreCase(EKMServer.clientRunMode)){
				// In server or client mode the connection is set by other code through
				// setConnection; this polls up to 3 times one second apart, about 3 seconds in
				// all, and exits with -1 if it is still null.
				if(this.connection==null){
					debug.trace(strings[7],strings[5],strings[50],strings[45]);
					for(int i=0;connection==null && i<3;i++){
						Thread.sleep(1000L);
					}
					debug.trace(strings[7],strings[5],strings[50],strings[58]);
					if(connection==null) System.exit(-1);
				}
					
				keyLoader= HandlerPool.create(connection, messages.getMessage(strings[47]));
				keyLoader.register(null,connection, ConnectionHandler.REPLY_CODE_17);
					
			}
			
			// Waits in a loop so a wake-up that does not change the state just waits again; halt()
			// moves the state to STATE_HALTING and notifies.
			synchronized(stateLock){
				while(state == STATE_RUNNING){
					debug.trace(strings[7],strings[5],strings[50],strings[60]);
					stateLock.wait();
					
				}
			}
			
			// A halted server is shut down through stop().
			if (state == STATE_RUNNING || state == STATE_HALTING){
				stop();	
			}
	        
        } catch (Exception e) {
        	debug.trace(strings[7],strings[5],strings[50],e);
            try {
                if (audit.isOn(strings[62], strings[54])) {
                    audit.record(new CommandAuditEvent(this, strings[43], new AuditSource(strings[51]),
                                                       new AuditAttribute(strings[51], strings[61]),
                                                       new AuditOutcome(false)));                   
                }
            } catch (KeyManagerException auditE) {
            	debug.trace(strings[7],strings[5],strings[50],auditE);
            }
            if (e.getLocalizedMessage() != null) {
            }
            System.exit(-1);
        }
        // -1 means startKeyManagement or a later step failed, so the process exits with an error
        // code.
        if(state == -1) {
        	System.exit(-1);
        }
        System.out.println(strings[65]);
    }
    /**
     * Stop the server.
     * 
     * @return <CODE>String</CODE> message.
     */
    public String stop() {
        String returnString = null;
        try {
            // The stop is audited before the state check, so it is recorded even when the server
            // is not running.
            if (audit.isOn(strings[62], strings[141])) {
                audit.record(new CommandAuditEvent(this, strings[66], new AuditSource(strings[51]),
                                                   new AuditAttribute(strings[113], strings[61]),
                                                   new AuditOutcome(true)));
            }
        } catch (KeyManagerException auditE) {
        	if(debug!=null)
        		debug.trace(strings[7],strings[5],strings[140],auditE);
        }
        // Nothing is shut down unless the server is running or halting.
        if(state != STATE_RUNNING && state != STATE_HALTING) {
	        return messages.getMessage(strings[2]);
        }

        // The worker is interrupted both before and after the admin shutdown, in case it is still
        // alive after the first interrupt.
        if (worker != null && worker.isAlive()) {
            try {
                debug.trace(strings[7],strings[5],strings[140],strings[137]);
                worker.interrupt();
            } catch (SecurityException SE) {
            	debug.trace(strings[7],strings[5],strings[140],SE);
            }
        }
        debug.trace(strings[7],strings[5],strings[140],strings[139]);
        
        try{
        	// Unregister with the Key Session
        	if(this.connection!=null)
        	{
        		// Unregisters the connection before the admin service shuts down.
        		this.connection.unregister();
        	}
        	
	        System.out.println(strings[136]);
	        getAdmin().shutdown();
	        System.out.println(strings[144]);
        } catch (KeyManagerException e) {
            String errorMsg = e.getLocalizedMessage();
            if (errorMsg != null) {
                System.out.println(messages.getMessage(strings[142]) + " " + errorMsg);
                returnString = messages.getMessage(strings[142]) + " " + errorMsg;
            }else {
                System.out.println(messages.getMessage(strings[142]));
            }
            return messages.getMessage(strings[142]);
        }

        if (worker != null && worker.isAlive()) {
            try {
                debug.trace(strings[7],strings[5],strings[140],strings[137]);
                worker.interrupt();
            } catch (SecurityException SE) {
            	debug.trace(strings[7],strings[5],strings[138],SE);
            }
        }

        returnString = messages.getMessage(strings[135]);
        
        // Changed under stateLock, the same monitor run() waits on.
        synchronized(stateLock){
        	state = STATE_STOPPED;
        }
        
        worker=null;
        connection=null;
        
        // Drops every loaded keystore; the next startKeyManagement builds a new loader because
        // this field becomes null.
        if (keyStoreLoader != null)
    		this.keyStoreLoader.removeAll();
    			
        this.keyStoreLoader = null;
        
        System.out.println(strings[143]);

        return returnString;
    }

        
    /**
     * Start Key Management and load the KeyStore. and keymanagers
     * 
     */
    public void startKeyManagement() {
        String indexKISPassword = null;
        String pingMethod=strings[100];
        // A second start while running only prints a message.
        if(state == STATE_RUNNING){
        	System.out.println(messages.getMessage(strings[106]));
        	return;
        }
        // A loader cleared by stop or an earlier failure is rebuilt here; if that fails, state
        // becomes -1.
        if(keyStoreLoader == null){
        	try {
        		keyStoreLoader = KeyStoreLoader.getInstance(config,debug);
        	}catch(KeyManagerException ke){
        		state=-1;
        		debug.trace(strings[7],strings[5],strings[118], ke);
        		return;
        	}
        }

        
        if(debug!=null){
        	String version = getVersion();
        	debug.trace(strings[7],strings[5],pingMethod,strings[109] + version);
        }
        
        String pinCPImportBy = null;
        String pinCPUnusableSectorsExist = null;
        
      	// The keystore password may come from the options, matched with the collator.
      	for (Iterator it = options.keySet().iterator(); it.hasNext();) {
            String tempString = (String) it.next();
			
            if (collator.compare(tempString, strings[122]) == 0) {
                indexKISPassword = (String) options.get(tempString);
            }
        }
        if (keyStore != null) {
            keyStore = null;
        }

        //try to get the password from options or properties
 		if (indexKISPassword == null) {
 			try {
 				indexKISPassword = (String) config.get(strings[14]);
 			}
 			catch (KeyManagerException e) {
 				debug.trace(strings[7],strings[5],pingMethod,e);
 			}
		}
 		
        // we have this try/catch here in case the indexKIS password is wrong
        try {
        	// Wrong passwords and unreadable keystores land in the catch, which sets state to -1
        	// and audits the failure.
        	keyStore=this.keyStoreLoader.loadKeyStore(strings[111],indexKISPassword.toCharArray(),false);
        	System.out.println(messages.getMessage(strings[102]));
        	pinCPImportBy=null;
        	pinCPUnusableSectorsExist=null;
        }catch(Exception e){
        	state=-1;
        	debug.trace(strings[7],strings[5],pingMethod,e);
        	String msg=e.getLocalizedMessage();
        	if(msg!=null){
        		System.out.println(messages.getMessage(strings[115])+" "+msg);
        	}else{
        		System.out.println(messages.getMessage(strings[115]));
        	}
		    try {
        		if (audit.isOn(strings[62], strings[54])) {
        			CommandAuditEvent event = new CommandAuditEvent(this, strings[121], new AuditSource(strings[51]),
                             new AuditAttribute(strings[113], strings[61]),
                             new AuditOutcome(false));
        			String message = e.getMessage();
        			if (message != null) {
        				event.setMessage(message);
        			}
        			audit.record(event);
        		}
	        } catch (KeyManagerException auditE) {
        		debug.trace(strings[7],strings[5],pingMethod,auditE);
        	}
         	return;
        }

        try {
        	//try to get the separate date store password, but to support backwards 
        	//compatibility check if the alternate password is set
        	pinCPImportBy=(String)config.get(strings[105]);
        	pinCPUnusableSectorsExist=(String)config.get(strings[125]);
        	
        	// Backwards compatibility
        	if (pinCPUnusableSectorsExist == null) {
        		pinCPUnusableSectorsExist = (String)config.get(strings[108]);
        	}
        } catch (KeyManagerException kme) {
        	//null expected here
        }
        
        // Without the second value this prints a message and returns, and unlike the other
        // failures here it does not set state to -1.
        if (pinCPUnusableSectorsExist == null) {
           	System.out.println(messages.getMessage(strings[114]));
			return;
        }
			
        String cachedSSLPW = null;
        String kisIndexKeyStorePassword=null;
        String iipsIndexKeyStorePassword = null;
        String iipsNitroPassword = null;
        String iipsBlackHawkPassword = null;

        try{
        	// The four flag settings may be null; validateFlags and the checks below treat null as
        	// not set.
        	kisIndexKeyStorePassword=(String)config.get(strings[98]);
        	iipsIndexKeyStorePassword=(String)config.get(strings[117]);
			iipsNitroPassword=(String)config.get(strings[101]);
			iipsBlackHawkPassword=(String)config.get(strings[107]);
			
        }catch(KeyManagerException kme){
        	//null expected here
        }

        // Check fail_expired flags to be sure only one is true
        try {
    		// Rejects settings where flags from both pairs are set; see validateFlags.
    		validateFlags(kisIndexKeyStorePassword, iipsIndexKeyStorePassword, iipsNitroPassword,
    				iipsBlackHawkPassword);
        } catch (KeyManagerException kme) {
        	state=-1;
        	System.out.println(kme.getLocalizedMessage());
        	if (keyStoreLoader != null) {
        		this.keyStoreLoader.removeAll();
			}
        	this.keyStoreLoader = null;
        	try {
        		if (audit.isOn(strings[62], strings[54])) {
        			CommandAuditEvent event = new CommandAuditEvent(this, strings[121], new AuditSource(strings[51]),
                             new AuditAttribute(strings[113], strings[61]),
                             new AuditOutcome(false));
        			String message = kme.getMessage();
        			if (message != null) {
        				event.setMessage(message);
        			}
        			audit.record(event);
        		}
	        } catch (KeyManagerException auditE) {
        		debug.trace(strings[7],strings[5],pingMethod,auditE);
        	}
	        return;
        }
			
	    try{
			// If the two values differ, the first key managers use a separate password from
			// config; if that is missing, the NullPointerException is not a KeyManagerException,
			// so it leaves this method and reaches run()'s catch.
			if(!pinCPUnusableSectorsExist.equals(pinCPImportBy)){
				System.out.println(messages.getMessage(strings[120]));
				cachedSSLPW=(String)config.get(strings[110]);
				keyStoreLoader.loadKeyManagers(strings[124], cachedSSLPW.toCharArray());
			} else {
		
				// When the values match, the keystore password is reused, except when this flag is
				// set, which is refused with an error.
				if (kisIndexKeyStorePassword != null && kisIndexKeyStorePassword.equalsIgnoreCase(strings[99])) {
		    		throw new KeyManagerException(messages.getMessage(strings[112]));
		        }
				keyStoreLoader.loadKeyManagers(strings[124], indexKISPassword.toCharArray());
			}
		} catch (KeyManagerException kme) {
			state   = -1;
			if (keyStoreLoader != null) {
        		this.keyStoreLoader.removeAll();
			}
        	this.keyStoreLoader = null;
        	System.out.println(kme.getLocalizedMessage());
        	
            debug.trace(strings[7],strings[5],pingMethod,kme);
        	try {
        		if (audit.isOn(strings[62], strings[54])) {
        			CommandAuditEvent event = new CommandAuditEvent(this, strings[121], new AuditSource(strings[51]),
                             new AuditAttribute(strings[113], strings[61]),
                             new AuditOutcome(false));
        			String message = kme.getMessage();
        			if (message != null) {
        				event.setMessage(message);
        			}
        			audit.record(event);
        		}
	        } catch (KeyManagerException auditE) {
        		debug.trace(strings[7],strings[5],pingMethod,auditE);
        	}
	        return;
        }

        // Third value, with the same older-key fallback as above.
        String iippassword2Check=null; 
        try {
        	iippassword2Check=(String)config.get(strings[104]);
        	if(iippassword2Check==null){
        		iippassword2Check=(String)config.get(strings[108]);
        	}
        } catch (KeyManagerException kme) {
        	//null expected here
        }		        
	        
        // Missing third value: same failure handling as the other steps.
        if(iippassword2Check==null){
        	state   = -1;
        	System.out.println(messages.getMessage(strings[116]));
        	if (keyStoreLoader != null) {
        		this.keyStoreLoader.removeAll();
			}
        	this.keyStoreLoader = null;
        
        	try {
        		if (audit.isOn(strings[62], strings[54])) {
        			audit.record(new CommandAuditEvent(this, strings[121], new AuditSource(strings[51]),
                             new AuditAttribute(strings[113], strings[61]),
                             new AuditOutcome(false)));
        		}
	        } catch (KeyManagerException auditE) {
        		debug.trace(strings[7],strings[5],pingMethod,auditE);
        	}
	        return;
	    }
        try {

        	// Picks the password for the second key managers: the keystore password when the value
        	// equals the first one (refused if the flag is set), the separate SSL password when it
        	// equals the second one, else a password read from config. The middle branch is
        	// reached only when the first two values differ, so cachedSSLPW was loaded above.
        	if (iippassword2Check.equals(pinCPImportBy)) {
        		if (iipsNitroPassword != null && iipsNitroPassword.equalsIgnoreCase(strings[99])) {
        			throw new KeyManagerException(messages.getMessage(strings[112]));
        		}
        		keyStoreLoader.loadKeyManagers(strings[119], indexKISPassword.toCharArray());
        
        	} else if (iippassword2Check.equals(pinCPUnusableSectorsExist)) {
        		keyStoreLoader.loadKeyManagers(strings[119], cachedSSLPW.toCharArray());
        	} else {
         		System.out.println(messages.getMessage(strings[103]));
				keyStoreLoader.loadKeyManagers(strings[119], ((String)config.get(strings[123])).toCharArray());
        	}
        } 
        catch (KeyManagerException kme) {
        	state   = -1;
        	if (keyStoreLoader != null) {
        		this.keyStoreLoader.removeAll();
			}
        	this.keyStoreLoader = null;
        	System.out.println(kme.getLocalizedMessage());
        	
            debug.trace(strings[7],strings[5],pingMethod,kme);
        	try {
        		if (audit.isOn(strings[62], strings[54])) {
        			CommandAuditEvent event = new CommandAuditEvent(this, strings[121], new AuditSource(strings[51]),
                             new AuditAttribute(strings[113], strings[61]),
                             new AuditOutcome(false));
        			String message = kme.getMessage();
        			if (message != null) {
        				event.setMessage(message);
        			}
        			audit.record(event);
        		}
	        } 
        	catch (KeyManagerException auditE) {
        		debug.trace(strings[7],strings[5],pingMethod,auditE);
        	}
	        return;
		}
		
		try 
		{			
    		// A false result and an exception from the admin service are both treated as a failed
    		// start.
    		if (!admin.start()) {
    			state = -1;
    			if (keyStoreLoader != null) { this.keyStoreLoader.removeAll(); }
    			this.keyStoreLoader = null;
    			try {
    				if (audit.isOn(strings[62], strings[54])) {
    					audit.record(new CommandAuditEvent(this, strings[121], new AuditSource(strings[51]),
                                new AuditAttribute(strings[113], strings[61]),
                                new AuditOutcome(false)));
    				}
    			} catch (KeyManagerException auditE) {
    				debug.trace(strings[7],strings[5],pingMethod,auditE);
    			}
    			return;
    		}
    	} catch (Exception tryScrewed) {
    		state = -1;
			if (keyStoreLoader != null) { this.keyStoreLoader.removeAll(); }
			this.keyStoreLoader = null;
			System.out.println(tryScrewed.getLocalizedMessage());
			debug.trace(strings[7],strings[5],pingMethod,tryScrewed);
			try {
				if (audit.isOn(strings[62], strings[54])) {
					CommandAuditEvent event = new CommandAuditEvent(this, strings[121], new AuditSource(strings[51]),
                            new AuditAttribute(strings[113], strings[61]),
                            new AuditOutcome(false));
					String message = tryScrewed.getMessage();
					if (message != null) {
						event.setMessage(message);
					}
					audit.record(event);
				}
			} catch (KeyManagerException auditE) {
				debug.trace(strings[7],strings[5],pingMethod,auditE);
			}
			return;
    	}
    	
        try {
        	// Every configured symmetric key alias must pass its checks; false or an exception
        	// fails the start.
        	if (!loadAllKeys()){
	        	state   = -1;
	        	if (keyStoreLoader != null) { 
	        		this.keyStoreLoader.removeAll();
				}
	        	this.keyStoreLoader = null;
	        	
	        	try {
	        		if (audit.isOn(strings[62], strings[54])) {
	        			audit.record(new CommandAuditEvent(this, strings[121], new AuditSource(strings[51]),
                                 new AuditAttribute(strings[113], strings[61]),
                                 new AuditOutcome(false)));
	        		}
		        } catch (KeyManagerException auditE) {
	        		debug.trace(strings[7],strings[5],pingMethod,auditE);
	        	}
	        	return;
        	}
        } catch (Exception e) {
        	state = -1;
			if (keyStoreLoader != null) { this.keyStoreLoader.removeAll(); }
			this.keyStoreLoader = null;
			System.out.println(e.getLocalizedMessage());
			
			debug.trace(strings[7],strings[5],pingMethod,e);
			try {
				if (audit.isOn(strings[62], strings[54])) {
					CommandAuditEvent event = new CommandAuditEvent(this, strings[121], new AuditSource(strings[51]),
                            new AuditAttribute(strings[113], strings[61]),
                            new AuditOutcome(false));
					String message = e.getMessage();
					if (message != null) {
						event.setMessage(message);
					}
					audit.record(event);
				}
			} catch (KeyManagerException auditE) {
				debug.trace(strings[7],strings[5],pingMethod,auditE);
			}
			return;
        }

        // Reached only after every step above succeeded.
        this.runWorker(indexKISPassword);
    }

    /**
     * Looks up a config variable and falls back to the part of the key
     * after the first separator, if necessary.
     * @param configName the key to lookup
     * @return the value of the key
     */
    private String getConfigValue(String configName) {
        String configValue = null;
        try {
        	configValue = (String) config.get(configName);
        } catch (KeyManagerException kme) {
        	//null expected here
        }
        if(configValue == null){
        	try {
        		configValue =
        			(String) config.get(configName.substring(configName.indexOf("") + 1));
        	} catch (KeyManagerException kme) {
        		//null expected here
        	}
        }
        return configValue;
    }

    /**
     * Validates the flags: a flag of the first pair and a flag of the
     * second pair must not both be set.
     * 
     * @param kisIndexKeyStorePassword
     * @param iipsIndexKeyStorePassword
     * @param iipsNitroPassword
     * @param iipsBlackHawkPassword
     * @throws KeyManagerException
     */
    private void validateFlags(String kisIndexKeyStorePassword, String iipsIndexKeyStorePassword,
			String iipsNitroPassword, String iipsBlackHawkPassword) throws KeyManagerException {
		if ((kisIndexKeyStorePassword != null && kisIndexKeyStorePassword.equalsIgnoreCase(strings[99])) ||
				(iipsIndexKeyStorePassword != null && iipsIndexKeyStorePassword.equalsIgnoreCase(strings[99]))) {
			if ((iipsNitroPassword != null && iipsNitroPassword.equalsIgnoreCase(strings[99])) ||
					(iipsBlackHawkPassword != null && iipsBlackHawkPassword.equalsIgnoreCase(strings[99]))) {
				throw new KeyManagerException(messages.getMessage(strings[178]));
			}
		}
		if ((iipsNitroPassword != null && iipsNitroPassword.equalsIgnoreCase(strings[99])) ||
				(iipsBlackHawkPassword != null && iipsBlackHawkPassword.equalsIgnoreCase(strings[99]))) {
			if ((kisIndexKeyStorePassword != null && kisIndexKeyStorePassword.equalsIgnoreCase(strings[99])) ||
					(iipsIndexKeyStorePassword != null && iipsIndexKeyStorePassword.equalsIgnoreCase(strings[99]))) {
				throw new KeyManagerException(messages.getMessage(strings[178]));
			}
		}
	}

    /**
     * Runs the worker
     * @param indexKISPassword
     */
    private void runWorker(String indexKISPassword) {
        try {
        	String[] commandLineArgs= new String []{strings[130], args[0],strings[128],indexKISPassword};
            debug.trace(strings[7],strings[5],strings[100],strings[129] + args[0]);
            // The config is written back to args[0] before the worker starts.
            config.write(args[0]);
            worker = new WorkerThread(this, commandLineArgs);
            // run() rather than start() executes the worker's body on the calling thread, so this
            // call returns only when the worker's work is done.
            worker.run();
        } catch (Exception wex) {
        	state=-1;
            debug.trace(strings[7],strings[5],strings[100],wex);
        	keyStoreLoader.removeAll();
            this.keyStoreLoader = null;
        	try{
        		// If rebuilding the services fails, the process exits with 1.
        		initialize();
        	} catch(KeyManagerException ke){
        		debug.trace(strings[7],strings[5],strings[100],ke);
        		System.exit(1);
        	}
        	
			try {
				if (audit.isOn(strings[62], strings[54])) {
					CommandAuditEvent event = new CommandAuditEvent(this, strings[121], new AuditSource(strings[51]),
                            new AuditAttribute(strings[113], strings[61]),
                            new AuditOutcome(false));
					String message = wex.getMessage();
					if (message != null) {
						event.setMessage(message);
					}
					audit.record(event);
				}
			} catch (KeyManagerException ae) {
				debug.trace(strings[7],strings[5],strings[100],ae);
			}
        }
    } // runWorker


    /**
     * Returns one label for certificate entries, another for key entries, and an empty string for
     * anything else or when the keystore throws.
     */
    private String getEntryType(KeyStore keyStore, String alias) {
        try {
            if (keyStore.isCertificateEntry(alias)) {
                return strings[126];
            }
            if (keyStore.isKeyEntry(alias)) {
                return strings[127];
            }
            return "";
        } catch (KeyStoreException kse) {
            return "";
        }
    }

    /**
     * Each byte is written as unpadded hex, so {0x0A, 0xFF} gives "a" then "ff", that is "aff";
     * leading zeros are lost, and an empty array throws at bytes[0].
     */
    private String toHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        sb.append(Integer.toHexString(bytes[0] & 0xff));
        for (int i = 1; i < bytes.length; i++) {
            sb.append("" + Integer.toHexString(bytes[i] & 0xff));
        }
        return sb.toString();


    }

    /**
     * Starts the masker thread before printing the prompt, reads one line from the shared console
     * reader, stops masking and then spins until the masker thread has ended. Returns null at end
     * of input or on an IOException.
     */
    private String promptForInput(String prompt) {
        PasswordMasker mo = new PasswordMasker(this);
        mo.start();
        mo.setMasking(true); // awake at first
        if (prompt == null) {
            System.out.print(strings[175]);
        } else {
            System.out.print(prompt + strings[176]);
        }
        String password = null;
        if (consoleReader == null) {
            consoleReader = new BufferedReader(new InputStreamReader(System.in));
        }
        try {
            password=consoleReader.readLine();
        } catch (IOException ioe) {
        }
        mo.setMasking(false);
        mo.setFinished(true);
        // Busy-waits until the masker thread has stopped, so nothing it prints can mix with later
        // output.
        while (mo.isAlive()) {}
        return password;
    }

    /**
     * Looks the alias up through the connection; only a private key entry is accepted, and the
     * public key comes from the first certificate in its chain. Errors are traced and rethrown.
     */
    private PublicKey getPublicKey(String alias) throws Exception {
    	PublicKey publicKey = null;
    	try {
    		Object obj = EKMKeyStoreInfoFW.getInstance(connection).getEntry(alias, connection.getPassword());
    		if (obj == null || !(obj instanceof EKMPrivateKey)) {
    			debug.trace(strings[7],strings[5],strings[134],
    					strings[133] + alias);
    			throw new Exception(strings[133] + alias);
    		}
    		if (obj instanceof EKMPrivateKey) {
    			publicKey = (((EKMPrivateKey) obj).getCertChain()[0]).getPublicKey();
    		}
    	} catch (Exception e) {
    		debug.trace(strings[7],strings[5],strings[134],e);
    		throw e;
    	}
    	return publicKey;
    }

    /**
     * Separates a missing alias from an entry of the wrong type in the exception text; the secret
     * key is taken from the EKMSecretKey entry, and errors are traced and rethrown.
     */
    private SecretKey getSecretKey(String alias) throws Exception {
        SecretKey symmetricKey = null;
        try {
        	Object obj = EKMKeyStoreInfoFW.getInstance(connection).getEntry(alias, connection.getPassword());
        	if (obj == null) {
	        	debug.trace(strings[7],strings[5],strings[69],
	        			strings[71] + alias);
        		throw new Exception(strings[70] + alias);
        	}
        	else if (!(obj instanceof EKMSecretKey)){
        		throw new Exception(strings[68] + alias + strings[72]);
        	}
        	symmetricKey = (SecretKey)((EKMSecretKey)obj).getKey();
        } catch (Exception e) {
        	debug.trace(strings[7],strings[5],strings[69],e);
            throw e;
        }
        return symmetricKey;
    }

    /**
     * Unlike the two lookups above, every error is traced and swallowed, so callers get null for a
     * missing alias, a wrong entry type or a lookup failure.
     */
    private PrivateKey getPrivateKey(String alias) {
        PrivateKey privateKey = null;
        try {
        	Object obj = EKMKeyStoreInfoFW.getInstance(connection).getEntry(alias, connection.getPassword());
        	if (obj == null || !(obj instanceof EKMPrivateKey)){
	        	debug.trace(strings[7],strings[5],strings[8],
	        			strings[6] + alias);
        		throw new Exception(strings[4] + alias);
        	}
        	if (obj instanceof EKMPrivateKey) {
	            privateKey = (PrivateKey)((EKMPrivateKey)obj).getKey();
	        }
        } catch (Exception e) {
        	debug.trace(strings[7],strings[5],strings[8],e);
        }
        return privateKey;
    }

    
    /**
     * Wraps the symmetric key for one public key through the provider and writes three DER values
     * in order: alias, key algorithm, wrapped key bytes. importKey reads them back in the same
     * order; the file stream is closed even if the write fails.
     */
    public void exportKey(SecretKey symmetricKey, String alias,
    					PublicKey publicKey,String fileName) throws Exception {
    	try {
    		// Wrap the secret key using the Provider.
    		ProviderCryptoHelper crypto = new ProviderCryptoHelper(connection);
            PublicKey[] publicKeys = {publicKey};
            byte[][] keyBytes = crypto.wrapKey(publicKeys, symmetricKey);
            
            // Write out the original alias, wrapped symmetric key algorithm, encrypted symmetric key
            // bytes to a file.
            DerOutputStream out = new DerOutputStream();
            out.putGeneralString(alias);
            out.putGeneralString(symmetricKey.getAlgorithm());
            out.putOctetString(keyBytes[0]);
            FileOutputStream fos = new FileOutputStream(fileName);
            try {
            	out.writeTo(fos);
            } finally {
            	fos.close();
            }
    
    	} catch (Exception e) {
    		debug.trace(strings[7],strings[5],strings[9],e);
    		throw e;
    	}
    }
    
    /**
     * Reads a file written by exportKey, unwraps the key with the private key and stores it under
     * its original alias. Returns an empty string on success, or a duplicate message without
     * storing anything when the alias already exists.
     */
    public String importKey(PrivateKey privateKey, String fileName) throws Exception {
        
    	String options = "";
 	    
 	    FileInputStream in = new FileInputStream(fileName);
 	    byte[] inBytes;
 	    try {
 	    	//Determine the size of the key material file
 	    	int size = in.available();
 	    	if (size == 0) {
 	    		messages.getMessage(strings[181]);
 	    		throw new Exception(fileName + strings[179]);
 	    	}
 	        
 	    	// Read the contents of the key material file
 	    	inBytes = new byte[size];
 	    	new DataInputStream(in).readFully(inBytes);
 	    } finally {
 	    	in.close();
 	    }
 	        
 	    // Parse out the original alias, the wrapped symmetric key algorithm, and the wrapped symmetric key.
 	    DerInputStream derIn = new DerInputStream(inBytes);
 	    // Fields must be read in the order exportKey wrote them: alias, algorithm, wrapped bytes.
 	    String aliasName = derIn.getGeneralString();
 	    String algorithm = derIn.getGeneralString();
 	    byte[] wrappedKeyBytes = derIn.getOctetString();

 	    SecretKey secretKey = null;
 	    
 	    // Unwrap the secret key using the Provider.
 	    ProviderCryptoHelper crypto = null;
 	    try{
 	    	crypto = new ProviderCryptoHelper(connection);
 	        secretKey = crypto.unwrapKey(wrappedKeyBytes, 
            						privateKey,algorithm);
 	    } catch (Exception t) {
 	    	debug.trace(strings[7],strings[5],strings[184],t);
 	    	messages.getMessage(strings[183]);
            throw t;
 	    }
 	      
 	    // Import the secret key into the Provider
 	    try {
 	    	Hashtable arguments = new Hashtable();
 	    	EKMSecretKey key = new EKMSecretKey(secretKey,aliasName,arguments);

 	    	EKMKeyStoreInfoFW ksInfo = EKMKeyStoreInfoFW.getInstance(connection);
        	// An existing alias is never overwritten.
        	boolean dupExists = ksInfo.containsEntry(aliasName);
        	if (dupExists) {
		    	debug.trace(strings[7],strings[5],strings[184],
		    			strings[182] + aliasName);
        		return messages.getMessage(strings[180]) + " " + aliasName;
        	}
        	else{
        		ksInfo.setEntry(key,connection.getPassword());
        	}
 	    }
 	    catch (Exception e){
 	    	debug.trace(strings[7],strings[5],strings[184],e);
 	    	throw e;
         }
 	    return options;
     }


    /**
     * Processes the key command given in the options.
     * 
     * 
     * @return (<CODE>String</CODE>) results of command
     * 
     */
    private String processCommand() {
        String results = "";
    	Set keys = options.keySet();
        String keyName = null;
        
        HashMap arguments = new HashMap();
        for (Iterator i_entries = keys.iterator(); i_entries.hasNext();) {
            String itemName = (String)i_entries.next();
            
            if (collator.compare(itemName, strings[152]) == 0) {
                keyName = (String) options.get(itemName);
                if (keyName == null) {
                    return getNotAvailableMessage();
                }
                // Example: "ABCDEF123456" is 12 characters and passes; "ABC DEF12345" is also 12
                // but fails the space check below.
                if ((keyName.toCharArray()).length != 12) {
                    System.out.print(messages.getMessage(strings[148]) + " ");
                    return getNotAvailableMessage();
                }
                if (keyName.indexOf(' ') != -1) {
                    System.out.print(messages.getMessage(strings[151]) + " ");
                    return getNotAvailableMessage();
                }
                continue;
            } else if (collator.compare(itemName, strings[149]) == 0) {
                String fireDate = (String) options.get(itemName);
                if (fireDate != null) {
                	arguments.put(strings[146], fireDate);
                }
                continue;
            } else if (collator.compare(itemName, strings[155]) == 0) {
                String killSwitch = (String) options.get(itemName);
                if (killSwitch != null) {
                	arguments.put(strings[150], killSwitch);
                }
            }
        }
        // With no key name option at all, the not-available message is returned without calling
        // the admin service.
        if (keyName == null) {
            results = getNotAvailableMessage();
        } else {
            try {
        		
        		admin.updateEntry(keyName,arguments);
            	
            	if (audit.isOn(strings[147],strings[141])) {
            		KeyStoreAuditEvent keyStoreEvent = new KeyStoreAuditEvent(this, strings[145], keyName, strings[5], true);
            		audit.record(keyStoreEvent);
            	}
            } catch (KeyManagerException kme) {
            	debug.trace(strings[7],strings[5],strings[154],kme);
            	String errorMsg = kme.getLocalizedMessage();
            	if (errorMsg != null) {
            		results = messages.getMessage(strings[153]) + " " + errorMsg;
            	}else {
            		results = messages.getMessage(strings[153]);
            	}
            	try {
            		if (audit.isOn(strings[147],strings[54])) {
            			KeyStoreAuditEvent keyStoreEvent = new KeyStoreAuditEvent(this, strings[145], keyName,
                                                                   strings[5], false);
            			if (errorMsg != null) {
            				keyStoreEvent.setMessage(errorMsg);
            			}
            			audit.record(keyStoreEvent);
            		}
            	} catch (KeyManagerException auditE) {
            		debug.trace(strings[7],strings[5],strings[154],auditE);
            	}
            }
        }
        return results;
    }

    /**
     * Lists the drive table entries.
     * 
     * 
     * @return (<CODE>String</CODE>) results of command
     * 
     */
    private String listDriveEntries() {

        String keyName = null;
        boolean xmlReturn = false;
        String ret;
        for (Iterator i_entries = options.keySet().iterator(); i_entries.hasNext();) {
            String itemName = (String)i_entries.next();
            
            if (collator.compare(itemName, strings[152]) == 0) {
            	keyName = (String) options.get(itemName);
            }
            else if ((collator.compare(itemName, strings[161]) == 0) ||
            		(collator.compare(itemName, strings[159]) == 0)) {
            	xmlReturn = true;
            }
        }
        if (keyName == null) {
            StringBuffer allEntries = new StringBuffer();

            try {
            	
            	List driveEntries=admin.listDriveTable();
                allEntries.append(messages.getMessage(strings[157]) + " " + driveEntries.size());
                for(Iterator entryIt=driveEntries.iterator();entryIt.hasNext();){
                	DriveTableEntry dte=(DriveTableEntry)entryIt.next();
                	allEntries.append (dte.toEntryString(xmlReturn));
                	allEntries.append(this.lineSeparator);                	
                }
            	
            if (audit.isOn(strings[147],strings[141])) {
            	KeyStoreAuditEvent keyStoreEvent = new KeyStoreAuditEvent(this, strings[162], strings[160], strings[5], true);
            	audit.record(keyStoreEvent);
            }
            ret = allEntries.toString();
            } catch (KeyManagerException kme) {
            	debug.trace(strings[7],strings[5],strings[158],kme);
            	String errorMsg = kme.getLocalizedMessage();
            	if (errorMsg != null) {
            		ret = messages.getMessage(strings[156]) + " " + errorMsg;
            	}else {
            		ret = messages.getMessage(strings[156]);
            	}
            	try {
            		if (audit.isOn(strings[147],strings[54])) {
            			KeyStoreAuditEvent keyStoreEvent = new KeyStoreAuditEvent(this, strings[162], strings[160],
                                                                   strings[5], false);
            			if (errorMsg != null) {
            				keyStoreEvent.setMessage(errorMsg);
            			}
            			audit.record(keyStoreEvent);
            		}
            	} catch (KeyManagerException auditE) {
            		debug.trace(strings[7],strings[5],strings[158],auditE);
            	}
            }
        } else {
        	StringBuffer allEntries = new StringBuffer();
        	
        	try {
        	
        		List dataStoreNames = admin.listEntries(keyName,null);
        		if(dataStoreNames.size()==0){
        			allEntries.append(messages.getMessage(strings[163]));
        			allEntries.append(lineSeparator);
        		}else{
        			Iterator entryIt=dataStoreNames.iterator();
        			while (entryIt.hasNext()) {
        				DriveTableEntry dte = (DriveTableEntry)entryIt.next();
        				allEntries.append (dte.toEntryString(true));
        				allEntries.append(this.lineSeparator);
        			}
        		}
        	
                if (audit.isOn(strings[147],strings[141])) {
                	KeyStoreAuditEvent keyStoreEvent = new KeyStoreAuditEvent(this, strings[162], keyName,
                                                               strings[5], true);
                	audit.record(keyStoreEvent);
                }
                ret = allEntries.toString();
            } catch (KeyManagerException kme) {
            	debug.trace(strings[7],strings[5],strings[158],kme);
            	String errorMsg = kme.getLocalizedMessage();
            	if (errorMsg != null) {
            		ret = messages.getMessage(strings[156]) + " " + errorMsg;
            	}else {
            		ret = messages.getMessage(strings[156]);
            	}
            	try {
            		if (audit.isOn(strings[147],strings[54])) {
            			KeyStoreAuditEvent keyStoreEvent = new KeyStoreAuditEvent(this, strings[162], keyName,
                                                                   strings[5], false);
            			if (errorMsg != null) {
            				keyStoreEvent.setMessage(errorMsg);
            			}
            			audit.record(keyStoreEvent);
            		}
            	} catch (KeyManagerException auditE) {
            		debug.trace(strings[7],strings[5],strings[158],auditE);
            	}
            }
        }
        return ret;
    }

    /**
     * Shared reply for a missing or badly formed key name.
     */
    private String getNotAvailableMessage() {
        return messages.getMessage(strings[177]);
    }

    /**
     * <p>
     * Returns the version of the software.
     * </p>
     * <p>
     * The software version number is taken from the manifest file that was used to run the software.
     * </p>
     * 
     * @return software version
     */
    public static String getVersion() {
    	String version="";
    	try {
    		// loadClass throws NoClassDefFoundError, an Error, so a missing class is not caught by
    		// the Exception handler below.
    		final ClassLoader loader =  (ownerClass == null? (ownerClass=loadClass(strings[75])):ownerClass).getClassLoader();
    		final String name = (ownerClass == null? (ownerClass=loadClass(strings[75])):ownerClass).getName().replace('.', '/');
    		final String resName = name + strings[74];
			final Attributes atts = ((JarURLConnection) ((loader == null)?
					ClassLoader.getSystemResource(resName):loader.getResource(resName)).openConnection())
					.getManifest().getMainAttributes();
			for(final Iterator it = atts.keySet().iterator(); it.hasNext();){

				final Attributes.Name attName = (Attributes.Name)it.next();

				final String attValue = atts.getValue(attName);

				if (attName.toString().equalsIgnoreCase(strings[73])) {
					version=attValue;
				}
			}
		}  catch(final Exception e) {}
        return version;
    }
	/**
	 * Loads one key alias from the key groups and accepts it only if it is active, secret and of
	 * an allowed algorithm and length; accepted aliases are appended to
	 * EKMKeyStoreInfoProvider.vectorOfAliases. Lookup errors set state to -1 and clear the
	 * keystore loader, and rejections are audited through recordAudit.
	 */
	private boolean loadAndCheckKey(String keyAlias){		
        //prompt for password if cachedPassword==null
        if(cachedPassword==null){
        	try {
        		cachedPassword = (String) config.get(strings[14]);
        	} catch (KeyManagerException kme) {
        		System.out.println(messages.getMessage(strings[42]) + kme.toString());
        	}
        	// Prompts until the password is 1 to 127 characters; a 128-character entry prints a
        	// message and asks again, and end of input returns false.
        	if (cachedPassword == null || cachedPassword.length() == 0) {
        		do {
        			cachedPassword = promptForInput(strings[32] + messages.getMessage(strings[15]) +
        					strings[20]);
        			if (cachedPassword == null) {
        				return false;
        			}
        			if (cachedPassword.length() >= 128) {
        				System.out.println(messages.getMessage(strings[34]));
        			}
        		} while (cachedPassword.length() >= 128 || cachedPassword.length() <= 0);
        	}
        }
		GroupKey kg;
		try{
			if(cachedPassword!=null){
				kg= keyGroupManager.getKey(keyAlias, cachedPassword.toCharArray());
				
			}else{
				kg=keyGroupManager.getKey(keyAlias, null);
			}
			// A null key is reported differently when every key of the alias is inactive.
			if(kg==null){
				if(keyGroupManager.isAllInactive(keyAlias)){
					System.out.println(messages.getMessage(strings[23]) + keyAlias);
					recordAudit(strings[38]+keyAlias+strings[12],strings[26],keyAccessError);
					return false;
				}
				System.out.println(messages.getMessage(strings[30]) + keyAlias);
				recordAudit(strings[11]+keyAlias+strings[25],strings[17],keyAccessError);
				return false;
				
			}
		}catch(Exception e){
			state=-1;
			keyStoreLoader.removeAll();
			this.keyStoreLoader = null;
			if(e.getLocalizedMessage() != null){
				System.out.println(messages.getMessage(strings[29]) + " " + e.getLocalizedMessage());
			}else{
				System.out.println(messages.getMessage(strings[29]));
			}
			System.out.println(messages.getMessage(strings[30]) + keyAlias);
			return false;
		}
		try{
			// A key that exists but is inactive is rejected and audited.
			if(!kg.isActive()){
				System.out.println(messages.getMessage(strings[30]) + keyAlias);
				recordAudit(keyAlias+ strings[36],strings[40],keyAccessError);
				return false;
			}
		}catch(Exception e){
			state=-1;
			keyStoreLoader.removeAll();
			this.keyStoreLoader = null;
			if(e.getLocalizedMessage() != null){
				System.out.println(messages.getMessage(strings[29]) + " " + e.getLocalizedMessage());
			}else{
				System.out.println(messages.getMessage(strings[29]));
			}
			System.out.println(messages.getMessage(strings[30]) + keyAlias);
			return false;
		}
		Key sym;
		try{
			sym = kg.getKey();
		}catch(Exception ex){
			state=-1;
			keyStoreLoader.removeAll();
			this.keyStoreLoader = null;
			if(ex.getLocalizedMessage() != null){
				System.out.println(messages.getMessage(strings[29]) + " " + ex.getLocalizedMessage());
			}else{
				System.out.println(messages.getMessage(strings[29]));
			}
			System.out.println(messages.getMessage(strings[30]) + keyAlias);
			return false;
		}
        
        // Only secret keys are accepted.
        if(!(sym instanceof SecretKey)){
        	System.out.println(messages.getMessage(strings[30]) + keyAlias);
        	recordAudit(keyAlias + strings[16], strings[28], keyAccessError);
        	return false;
        }
        String algorithm = null;
        try{
        	algorithm=sym.getAlgorithm();
        }catch(Exception ex){
			state=-1;
			keyStoreLoader.removeAll();
			this.keyStoreLoader = null;
			if(ex.getLocalizedMessage() != null){
				System.out.println(messages.getMessage(strings[29]) + " " + ex.getLocalizedMessage());
			}else{
				System.out.println(messages.getMessage(strings[29]));
			}
			return false;
		}
        String osName = null;
        try{
        	osName = (String)config.get(strings[19]);
        }catch(KeyManagerException ke){
        	ke.printStackTrace();
        }
        
        // A missing OS setting takes the default value.
        if(osName == null){
        	osName = strings[33];
        }
        
        // For the matching OS setting only one algorithm is accepted, with no length check;
        // otherwise only the other algorithm is accepted and its length is checked below. Any
        // other algorithm falls through to false without an audit record.
        if(osName.equalsIgnoreCase(strings[39])){
        	if(algorithm.equals(strings[21])){
        		EKMKeyStoreInfoProvider.vectorOfAliases.addElement(keyAlias);
        		return true;
        	}
        }else{
        	if(algorithm.equals(strings[10])){
                byte[] keyBytes;
        		try{
        			keyBytes=sym.getEncoded();
        		}catch(Exception ex){
    				state=-1;
    				keyStoreLoader.removeAll();
    				this.keyStoreLoader = null;
    				if(ex.getLocalizedMessage() != null){
    					System.out.println(messages.getMessage(strings[29]) + " " + ex.getLocalizedMessage());
    				}else{
    					System.out.println(messages.getMessage(strings[29]));
    				}
    				return false;
        		}
                // A null encoding is accepted only for a PKCS#11 key, whose key material the
                // provider need not expose; other keys without an encoding are rejected.
                if (keyBytes == null) {
                	if (sym instanceof PKCS11Key) {
                		recordAudit(strings[24],strings[31],strings[13]);
                		EKMKeyStoreInfoProvider.vectorOfAliases.addElement(keyAlias);
                		return true;
					} else {
						recordAudit(strings[35],strings[31],strings[18]);
						return false;
					}

                } else if (keyBytes.length == 32) {
                	EKMKeyStoreInfoProvider.vectorOfAliases.addElement(keyAlias);
                	return true;
                }
				else{
					System.out.println(messages.getMessage(strings[22]));
					recordAudit(strings[37] + keyBytes.length + strings[27], strings[41], keyLengthError);
					return false;
				}
			}
        }
		return false;
	}
	
		
	/**
	 * Loads and checks each alias of the configured symmetric key set.
	 * @return true if all aliases were loaded successfully
	 */
	public boolean loadAllKeys(){
		String accountPrefix=null;
		String accountIndex = null;
        String propertyValue_Copy= EKMKeyStoreInfoProvider.symmetricKeySet;
        try{
        	// Any returned value, null included, replaces the default; only an exception keeps it.
        	propertyValue_Copy = (String)config.get(strings[88]);
        }catch(KeyManagerException ke){
        	ke.printStackTrace();
        }
        if(propertyValue_Copy==null){
        	System.out.println(messages.getMessage(strings[81]));
    		recordAudit(strings[91],strings[95],symmetricKeyError);
        	return true;
        }
        String[] dmkIDsList=propertyValue_Copy.split("");
        
        // With several IDs, none of them may be a key group name.
        if(dmkIDsList.length>1){
        	Enumeration gNames=null;
        	try{
        		gNames=this.keyGroupManager.groups();
        	}catch(Exception e){
        		e.printStackTrace();
        		System.out.println(strings[85]);
        		return false;
        	}
        	// no listed alias may be a key group name
        	HashMap tmpEntries = new HashMap();
        	if(gNames!=null){
        		while(gNames.hasMoreElements()){
        			String entryName = (String)gNames.nextElement();
        			tmpEntries.put(entryName, entryName);
        		}
        	}
        	for(int i=0;i< dmkIDsList.length;i++){
        		if(tmpEntries.containsKey(dmkIDsList[i])){
        			System.out.println(strings[87]);
        			recordAudit(strings[87],strings[95],symmetricKeyError);
        			return false;
        		}
        	}
        }else{
        	Enumeration gNames=null;
        	try{
        		gNames=keyGroupManager.groups();
        	}catch(Exception e){
        	}
        	HashMap tmpEntries = new HashMap();
        	if(gNames!=null){
        		while(gNames.hasMoreElements()){
        			String entryName = (String)gNames.nextElement();
        			tmpEntries.put(entryName, entryName);
        		}
        	}
        	
        	// A single ID that names a key group is loaded directly and the method returns here;
        	// otherwise it goes through the general loop below.
        	if(tmpEntries.containsKey(dmkIDsList[0])){
        		if(loadAndCheckKey(dmkIDsList[0])){
        			// The count is read under the vector's lock so it matches a finished list.
        			synchronized (EKMKeyStoreInfoProvider.vectorOfAliases){
                		EKMKeyStoreInfoProvider.NumberofDKIaliases = EKMKeyStoreInfoProvider.vectorOfAliases.size();
                	}

                	if(EKMKeyStoreInfoProvider.NumberofDKIaliases==0){
                		System.out.println(messages.getMessage(strings[81]));
                		recordAudit(strings[83],strings[93],symmetricKeyError);
                		return true;
                	}
                	return true;
        		}
        		System.out.println(messages.getMessage(strings[76]));
        		recordAudit(strings[92],strings[79],symmetricKeyError);
        		
        		return false;
        	}
        }
        

        for(int i=0;i< dmkIDsList.length;i++){
        	// Each ID is trimmed and split; the first part decides the length rule.
        	dmkIDsList[i]=dmkIDsList[i].trim();
            accountPrefix=dmkIDsList[i].split("")[0];
            int lengthofKey=accountPrefix.length();
            // Lengths up to 12 and exactly 21 are allowed; for example 13 fails the whole load,
            // while 12 and 21 pass.
            if (lengthofKey > 12 && lengthofKey != 21){
            	System.out.println(messages.getMessage(strings[97]));
            	System.out.println(messages.getMessage(strings[76]));
            	recordAudit(strings[84],strings[78],symmetricKeyError);
            	recordAudit(strings[89],strings[77],symmetricKeyError);
                return false;
            }
        	try{
               // The first 3 characters of the ID form the prefix and characters after the third
               // form the index, except that a 4-character first part gives an empty index.
               if (lengthofKey <= 3){
                  accountPrefix=dmkIDsList[i].substring(0,lengthofKey);
                  accountIndex = "";                  
               }
               else{
                  accountPrefix=dmkIDsList[i].substring(0,3);
                  if (lengthofKey > 4 ){
                     accountIndex = dmkIDsList[i].substring(3,dmkIDsList[i].length());
                  }else{
                     accountIndex = "";
                  }
               }                   
        }
        catch (Exception e){
        	System.out.println(messages.getMessage(strings[30]));
        	recordAudit(strings[96],strings[78],symmetricKeyError);                	
        }
        Pattern pattern = Pattern.compile(strings[86]);
        Matcher m = pattern.matcher(accountIndex);
        // An index that does not match the range pattern means the whole ID is checked as one
        // alias.
        if(m.matches()==false){
        	if(loadAndCheckKey(dmkIDsList[i])==false){
        		System.out.println(messages.getMessage(strings[76]));
        		recordAudit(strings[92],strings[79],symmetricKeyError);
        		return false;
        	}
        }
        else {
        	byte[] encodedAccount = null;
        	// The index holds a start and end value in hex; the end must be greater than the
        	// start, compared as longs, or the load fails.
        	String[] accounts = accountIndex.split("");
        	BigInteger rangeEnd = new BigInteger(accounts[1],16);
            BigInteger rangeStart= new BigInteger(accounts[0],16);
            if(rangeEnd.longValue()>rangeStart.longValue()){
            	// load every alias of the range
            	for (long ll=rangeStart.longValue() ; ll<=rangeEnd.longValue(); ll++){
            		try{ 
            			encodedAccount = EKMKeyStoreInfoProvider.LongToByteArray(ll, 9); } 
            			catch(Exception ex){ }
            		String test=accountPrefix + Logic.byteArrayToHexString(encodedAccount);
            			boolean AESRange = true;
            			// For an 18-character index whose third character differs from the marker,
            			// the range's aliases are skipped, not checked and not failed.
            			if ((accountIndex.length() == 18) && !accountIndex.substring(2,3).equals(strings[82])){
            				AESRange = false;
            			}
            			if(AESRange == true){
            				if(loadAndCheckKey(test)==false){
            					System.out.println(messages.getMessage(strings[76]));
            					recordAudit(strings[92],strings[79],symmetricKeyError);
            					return false;
            				}
            			}
            	}  

            }else{
            	System.out.println(messages.getMessage(strings[80]));
            	System.out.println(messages.getMessage(strings[76]));
            	recordAudit(strings[90],strings[94],symmetricKeyError);
            	return false;
            } 
         }
      }
        // Published under the vector's lock for readers of EKMKeyStoreInfoProvider.
        synchronized(EKMKeyStoreInfoProvider.vectorOfAliases){
            EKMKeyStoreInfoProvider.NumberofDKIaliases = EKMKeyStoreInfoProvider.vectorOfAliases.size();
        }
        if(EKMKeyStoreInfoProvider.NumberofDKIaliases==0){
        	System.out.println(messages.getMessage(strings[81]));
        	recordAudit(strings[83],strings[93],symmetricKeyError);
        	return true;
        }
        return true;
	}
	
	/**
	 * Records a failed command event for the alias, with the reason and the exception text joined
	 * by a separator, when failure auditing is on; errors are printed, never thrown.
	 */
	public void recordAudit(String failReason, String alias, String exception){
		try {
			if (audit.isOn(strings[62],strings[54])) {
				CommandAuditEvent authEvent = new CommandAuditEvent(this, strings[66], alias, false);
				authEvent.setMessage(failReason+strings[67]+exception);
				audit.record(authEvent);
			}
		} catch (Exception e) {
				e.printStackTrace();
		}
	}
	
	/**
	 * Frames the string as a header, a 4-byte big-endian length and the bytes in the platform
	 * default charset, and sends it through the transport or, when there is none, to fallbackOut.
	 * IOExceptions are printed, not thrown.
	 */
	public void sendMessage(String str){
        byte[] msgBytes= str.getBytes();
        int size=msgBytes.length;
        final byte[] sizeArray = new byte[4];
        // big-endian length prefix
        for (int i = 0; i < 4; i++) {
            final int shift = (4 - 1 - i) * 8;
            sizeArray[i] = (byte) ((size >>> shift) & 0xff);
        }	        
        MessageHeader header=new MessageHeader((byte)1,(short)17, (short) 1);
        TransportMessage msg= new TransportMessage(header,sizeArray,msgBytes);        
        try {
            if(transport != null)
                transport.send(msg);
            else{
                fallbackOut.write(msg.getMessage());
     			fallbackOut.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Only a running server moves to STATE_HALTING, but notify is always called; it wakes the
	 * run() waiting on stateLock, which then calls stop().
	 */
	public static void halt(){
        try{
            synchronized(stateLock){
                if(state==STATE_RUNNING) 
                    state=STATE_HALTING;
            	stateLock.notify();
    		}

      	}catch(Exception ex){}
	}
	public AdminService getAdmin(){
		return this.admin;
	}
	/**
	 * Reads the static state shared by every instance.
	 */
	public int getState(){
		return state;
	}
	
	/**
	 * With no arguments this prints the usage line and returns; otherwise it creates the single
	 * server and runs it on the main thread, printing any exception.
	 */
	public static void main(String[] args) throws Exception{
		
		if(args.length <= 0){
			System.out.println(strings[3]);
			return;		
		}
		    	
		EKMServer server = null;
		
		try{						
			server = EKMServer.createInstance(args);
			server.run();
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}		
	}

	
	/**
	 * The package-level accessors below let other classes in this package read and replace a given
	 * server's fields; each setter returns the value it assigned.
	 */
	static int currentState(){
		return state;
	}
	
	static KeyManagerContext setConnection(EKMServer server,KeyManagerContext value){
		return server.connection=value;
	}
	
	static KMSDebug setDebug(EKMServer server,KMSDebug value){
		return server.debug=value;
	}
	
	static KeyManagerContext getConnection(EKMServer server){
		return server.connection;
	}
	
	static Config setConfig(EKMServer server,Config value){
		return server.config=value;
	}
	
	static Audit setAudit(EKMServer server,Audit value){
		return server.audit=value;
	}
	
	static DriveTable setDriveTable(EKMServer server,DriveTable value){
		return server.driveTable=value;
	}
	
	static KeyGroupManager getKeyGroupManager(EKMServer server){
		return server.keyGroupManager;
	}
	
	static AdminService setAdmin(EKMServer server,AdminService value){
		return server.admin=value;
	}
	
	static Config getConfig(EKMServer server){
		return server.config;
	}
	
	static KMSDebug getDebug(EKMServer server){
		return server.debug;
	}
	
	static Audit getAudit(EKMServer server){
		return server.audit;
	}
	
	static DriveTable getDriveTable(EKMServer server){
		return server.driveTable;
	}
	
	/**
	 * Writes state without taking stateLock and without notifying, so a waiting run() is woken
	 * only through halt().
	 */
	static int setState(int value){
		return state=value;
	}
	
	static MessageCatalog getMessages(EKMServer server){
		return server.messages;
	}
	
	static KeyStoreLoader getKeyStoreLoader(EKMServer server){
		return server.keyStoreLoader;
	}
	
	static KeyStoreLoader setKeyStoreLoader(EKMServer server,KeyStoreLoader value){
		return server.keyStoreLoader=value;
	}
	
	/**
	 * Turns a ClassNotFoundException into a NoClassDefFoundError, an Error that callers catching
	 * Exception do not handle.
	 */
	static Class loadClass(String strC){
		try {
			return Class.forName(strC);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		} 
	}
    /**
     * Changes only a single-character input, XOR-ing that character with 0x39; longer or empty
     * inputs come back unchanged as a char array.
     */
    private static char[] xorToChars(String s) {
		char[] c = s.toCharArray();
		if (c.length == 1) {
			c[0] ^= (char)0x39;
		}
		return c;
	}
	/**
	 * XORs each character in place with a key that repeats every 5 positions, for example position
	 * 7 uses the key for 7 % 5 = 2, which is 0x03; XOR applied twice gives the original back. The
	 * result is interned, so equal results share one String instance.
	 */
	private static String charsToString(char[] c) {
		for (int i = 0; i < c.length; i++) {
			switch (i % 5) {
			case 0: c[i] ^= (char)0x52; break;
			case 1: c[i] ^= (char)0x14; break;
			case 2: c[i] ^= (char)0x03; break;
			case 3: c[i] ^= (char)0x4e; break;
			default: c[i] ^= (char)0x39;
			}
		}
		return new String(c).intern();
	}

}

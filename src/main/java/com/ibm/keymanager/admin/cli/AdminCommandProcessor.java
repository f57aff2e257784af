/*
 * Runs the key manager's administration command loop. Each pass reads one text command, either
 * from a network transport where it arrives behind a four-byte length prefix, or from standard
 * input in console and local run modes, and sends one text reply back the same way. parseCommand
 * sets the shared command id and rebuilds the parameter map. In remote modes, checkPermission must
 * then pass, falling back to authenticate with credentials carried in the same command, before
 * run's switch calls a handler. Handlers look up their arguments by collator-equal key names, call
 * the server's admin service, the key-group admin and manager or the keystore, record audit events
 * and return the reply text. Command words, parameter names and message keys all come from a
 * string table filled once by the static initializer.
 */
package com.ibm.keymanager.admin.cli;

import com.ibm.jsse2.IBMJSSEProvider2;
import com.ibm.keymanager.EKMServer;
import com.ibm.keymanager.KMSAdminCmd;
import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.AdminSession;
import com.ibm.keymanager.KeyManagerContext;
import com.ibm.keymanager.PasswordMasker;
import com.ibm.keymanager.access.AdminAuthorizer;
import com.ibm.keymanager.admin.AdminService;
import com.ibm.keymanager.audit.Audit;
import com.ibm.keymanager.audit.AuditAttribute;
import com.ibm.keymanager.audit.KeyStoreAuditEvent;
import com.ibm.keymanager.audit.CommandAuditEvent;
import com.ibm.keymanager.audit.AuditSource;
import com.ibm.keymanager.audit.AuditOutcome;
import com.ibm.keymanager.audit.GroupAuditEvent;
import com.ibm.keymanager.audit.KeyAuditEvent;
import com.ibm.keymanager.config.Config;
import com.ibm.keymanager.datacollection.EKMKeyStoreInfoFW;
import com.ibm.keymanager.datacollection.EKMPrivateKey;
import com.ibm.keymanager.datacollection.EKMSecretKey;
import com.ibm.keymanager.drivetable.DriveTableEntry;
import com.ibm.keymanager.i18n.MessageCatalog;
import com.ibm.keymanager.keygroups.KeyGroupAdmin;
import com.ibm.keymanager.keygroups.KeyGroupManager;
import com.ibm.keymanager.keystore.KeyStoreLoader;
import com.ibm.keymanager.logic.Logic;
import com.ibm.keymanager.logic.ProviderCryptoHelper;
import com.ibm.keymanager.transport.MessageHeader;
import com.ibm.keymanager.transport.Transport;
import com.ibm.keymanager.transport.TransportMessage;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.Collator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.crypto.SecretKey;

/**
 * Implements Runnable so the command loop in run can be given its own thread. One instance serves
 * one session and its transport, while the server, authorizer, password, output stream and stop
 * flag are static and so shared by every instance in the process.
 */
public class AdminCommandProcessor
		implements Runnable
{
	private KMSDebug debugLog;
	private Config config;
	private Audit auditLog;

	/**
	 * Source of the config, debug log, keystore, audit log and key-group objects. refreshKeyStore
	 * and several handlers re-read the keystore from it instead of keeping the first one for good.
	 */
	private KeyManagerContext context;
	/**
	 * Filled lazily from the context by initialize, addKey, describeAllEntries, describeEntry and
	 * listDkiEntries when still null, and replaced by refreshKeyStore after a reload.
	 */
	private KeyStore keyStore;
	/**
	 * Re-fetched from the context by each group handler right before use, so no handler depends on
	 * a value left behind by another.
	 */
	private KeyGroupAdmin keyGroupAdmin;
	private KeyGroupManager keyGroupManager;
	public static final char SEPARATOR = ':';
	/**
	 * Created in initialize from the config and debug log and used there to load the keystore when
	 * the context supplied none.
	 */
	private KeyStoreLoader keyStoreLoader;

	/**
	 * Written only by haltServer, which sets it to 0 under stopLock.
	 */
	private int sessionState;

	/**
	 * Appended after each line of most multi-line replies; its property name is decoded like the
	 * table entries. Certificate and settings text uses a literal "\n" instead, so one reply can
	 * mix both line endings. If the property is absent this is null, and string concatenation then
	 * inserts the text "null".
	 */
	private static String lineSeparator;

	static final String defaultLabel;
	static final String localeTag;
	static final String fallbackLabel;

	/**
	 * Command ids produced by mapCommand and switched on in run and checkPermission. mapCommand
	 * can also return 9 and its fallback 1000; neither has a case in run, so both get the usage
	 * text.
	 */
	static final int CMD_SET_KEYSTORE = 0;
	static final int CMD_LIST_KEYS = 1;
	static final int CMD_SHOW_KEY = 2;
	static final int CMD_LIST_SETTINGS = 3;
	static final int CMD_UPDATE_CONFIG = 4;
	static final int CMD_DELETE_ENTRY = 5;
	static final int CMD_SET_PROTECTION = 6;
	static final int CMD_UPDATE_ENTRY = 7;
	static final int CMD_DISABLE_ALIAS = 8;
	static final int CMD_MANAGE_GROUP = 10;
	static final int CMD_SHOW_STATUS = 11;
	static final int CMD_HALT_SERVER = 12;
	static final int CMD_CHECK_ACCESS = 13;
	static final int CMD_HELP = 14;
	static final int CMD_EXIT = 15;
	static final int CMD_SHOW_SERVICE_STATUS = 16;
	static final int CMD_SHOW_SERVER_STATE = 17;
	static final int CMD_SHOW_VERSION = 18;
	static final int CMD_LIST_DKI = 19;

	static final int CMD_REFRESH_KEYSTORE = 20;
	static final int CMD_LOGIN = 21;
	static final int CMD_CHANGE_PASSWORD = 23;

	/**
	 * Config key under which changePassword stores the hex digest of the admin password.
	 * manageGroup also refuses a group whose name equals it.
	 */
	public static final String ENCRYPTED_MARKER;
	static final int CMD_CREATE_GROUP = 30;
	static final int CMD_ADD_GROUP = 31;
	static final int CMD_ADD_KEY = 32;
	static final int CMD_ADD_ALIAS_TO_GROUP = 33;
	static final int CMD_DELETE_GROUP = 34;
	static final int CMD_REMOVE_ALIAS_FROM_GROUP = 35;
	static final int CMD_LIST_GROUPS = 36;
	/**
	 * Set by mapCommand and reset to -1 by parseCommand on empty or unparsable input. run and
	 * checkPermission both switch on it, so parseCommand must run before either of them.
	 */
	private int command;
	/**
	 * Rebuilt by every parseCommand call. Keys are parameter names as typed, and values are the
	 * following token, or null for a bare flag. A name repeated exactly keeps its last value.
	 * Names differing only in case are separate entries that the collator treats as equal, so the
	 * one the HashMap iterates last wins in every handler's scan.
	 */
	private HashMap parameters = new HashMap();
	/**
	 * Initialised per instance after the static block has filled stringTable, so the bundle name
	 * is already available here.
	 */
	private MessageCatalog messages = MessageCatalog.getInstance(stringTable[235]);
	/**
	 * Set to PRIMARY strength in the static block, so every command word and parameter name
	 * comparison ignores differences of case and accents: "ABC" and "abc" compare equal.
	 */
	private static final Collator collator;
	/**
	 * Shared by run and promptPassword so the password prompt and the command loop consume the
	 * same buffered standard input; whichever needs it first creates it.
	 */
	private BufferedReader inputReader = null;
	/**
	 * Static, so the keystore password settled in initialize by the latest instance is what
	 * describeEntryDetails passes to getKey in every instance. It stays null until some instance's
	 * initialize reaches the assignment.
	 */
	private static String password;
	/**
	 * Target of sendBytes when this instance has no transport.
	 */
	private static OutputStream outputStream;
	private AdminSession session;
	private Transport transport = null;
	/**
	 * Overwritten by every constructor call. run's loop condition polls its state, and many
	 * handlers reach the admin service through it.
	 */
	private static EKMServer server;
	/**
	 * Overwritten by every constructor call with the authorizer for that instance's context;
	 * checkPermission, authenticate and checkAccess all consult it.
	 */
	private static AdminAuthorizer authorizer;
	/**
	 * Set to 1 by haltServer. run checks it under stopLock after each reply has been sent, and
	 * exits the JVM when it is 1.
	 */
	private static int stopRequested;

	/**
	 * Guards stopRequested and sessionState between haltServer and the end-of-pass check in run.
	 */
	private static Object stopLock;

	/**
	 * Return codes of authenticate. Only the first two are returned by it, and run's login case
	 * compares against both of them.
	 */
	int authenticatedState = 1;
	int unauthenticatedState = 0;
	int unknownState = -1;

	private static String logSource;

	/**
	 * Caches the class that getProductVersion loads by name; it is filled on the first call.
	 */
	static Class anchorClass;

	/**
	 * Every message key, parameter name, command word and config key is read from here by index.
	 * Indexes are fixed by the static block, so editing one entry changes every place that reads
	 * that index.
	 */
	private static String[] stringTable;

	static {
		// Builds the 339-entry table. Each literal goes through scrambleChars and then
		// unscrambleString, which interns the result. ENCRYPTED_MARKER, localeTag, defaultLabel
		// and fallbackLabel are decoded the same way before the table entries.
		String[] strings = new String[339];
		ENCRYPTED_MARKER = unscrambleString(scrambleChars(""));
		localeTag = unscrambleString(scrambleChars(""));
		defaultLabel = unscrambleString(scrambleChars(""));
		fallbackLabel = unscrambleString(scrambleChars(""));
		strings[0] = unscrambleString(scrambleChars(""));
		strings[1] = unscrambleString(scrambleChars(""));
		strings[2] = unscrambleString(scrambleChars(""));
		strings[3] = unscrambleString(scrambleChars(""));
		strings[4] = unscrambleString(scrambleChars(""));
		strings[5] = unscrambleString(scrambleChars(""));
		strings[6] = unscrambleString(scrambleChars(""));
		strings[7] = unscrambleString(scrambleChars(""));
		strings[8] = unscrambleString(scrambleChars(""));
		strings[9] = unscrambleString(scrambleChars(""));
		strings[10] = unscrambleString(scrambleChars(""));
		strings[11] = unscrambleString(scrambleChars(""));
		strings[12] = unscrambleString(scrambleChars(""));
		strings[13] = unscrambleString(scrambleChars(""));
		strings[14] = unscrambleString(scrambleChars(""));
		strings[15] = unscrambleString(scrambleChars(""));
		strings[16] = unscrambleString(scrambleChars(""));
		strings[17] = unscrambleString(scrambleChars(""));
		strings[18] = unscrambleString(scrambleChars(""));
		strings[19] = unscrambleString(scrambleChars(""));
		strings[20] = unscrambleString(scrambleChars(""));
		strings[21] = unscrambleString(scrambleChars(""));
		strings[22] = unscrambleString(scrambleChars(""));
		strings[23] = unscrambleString(scrambleChars(""));
		strings[24] = unscrambleString(scrambleChars(""));
		strings[25] = unscrambleString(scrambleChars(""));
		strings[26] = unscrambleString(scrambleChars(""));
		strings[27] = unscrambleString(scrambleChars(""));
		strings[28] = unscrambleString(scrambleChars(""));
		strings[29] = unscrambleString(scrambleChars(""));
		strings[30] = unscrambleString(scrambleChars(""));
		strings[31] = unscrambleString(scrambleChars(""));
		strings[32] = unscrambleString(scrambleChars(""));
		strings[33] = unscrambleString(scrambleChars(""));
		strings[34] = unscrambleString(scrambleChars(""));
		strings[35] = unscrambleString(scrambleChars(""));
		strings[36] = unscrambleString(scrambleChars(""));
		strings[37] = unscrambleString(scrambleChars(""));
		strings[38] = unscrambleString(scrambleChars(""));
		strings[39] = unscrambleString(scrambleChars(""));
		strings[40] = unscrambleString(scrambleChars(""));
		strings[41] = unscrambleString(scrambleChars(""));
		strings[42] = unscrambleString(scrambleChars(""));
		strings[43] = unscrambleString(scrambleChars(""));
		strings[44] = unscrambleString(scrambleChars(""));
		strings[45] = unscrambleString(scrambleChars(""));
		strings[46] = unscrambleString(scrambleChars(""));
		strings[47] = unscrambleString(scrambleChars(""));
		strings[48] = unscrambleString(scrambleChars(""));
		strings[49] = unscrambleString(scrambleChars(""));
		strings[50] = unscrambleString(scrambleChars(""));
		strings[51] = unscrambleString(scrambleChars(""));
		strings[52] = unscrambleString(scrambleChars(""));
		strings[53] = unscrambleString(scrambleChars(""));
		strings[54] = unscrambleString(scrambleChars(""));
		strings[55] = unscrambleString(scrambleChars(""));
		strings[56] = unscrambleString(scrambleChars(""));
		strings[57] = unscrambleString(scrambleChars(""));
		strings[58] = unscrambleString(scrambleChars(""));
		strings[59] = unscrambleString(scrambleChars(""));
		strings[60] = unscrambleString(scrambleChars(""));
		strings[61] = unscrambleString(scrambleChars(""));
		strings[62] = unscrambleString(scrambleChars(""));
		strings[63] = unscrambleString(scrambleChars(""));
		strings[64] = unscrambleString(scrambleChars(""));
		strings[65] = unscrambleString(scrambleChars(""));
		strings[66] = unscrambleString(scrambleChars(""));
		strings[67] = unscrambleString(scrambleChars(""));
		strings[68] = unscrambleString(scrambleChars(""));
		strings[69] = unscrambleString(scrambleChars(""));
		strings[70] = unscrambleString(scrambleChars(""));
		strings[71] = unscrambleString(scrambleChars(""));
		strings[72] = unscrambleString(scrambleChars(""));
		strings[73] = unscrambleString(scrambleChars(""));
		strings[74] = unscrambleString(scrambleChars(""));
		strings[75] = unscrambleString(scrambleChars(""));
		strings[76] = unscrambleString(scrambleChars(""));
		strings[77] = unscrambleString(scrambleChars(""));
		strings[78] = unscrambleString(scrambleChars(""));
		strings[79] = unscrambleString(scrambleChars(""));
		strings[80] = unscrambleString(scrambleChars(""));
		strings[81] = unscrambleString(scrambleChars(""));
		strings[82] = unscrambleString(scrambleChars(""));
		strings[83] = unscrambleString(scrambleChars(""));
		strings[84] = unscrambleString(scrambleChars(""));
		strings[85] = unscrambleString(scrambleChars(""));
		strings[86] = unscrambleString(scrambleChars(""));
		strings[87] = unscrambleString(scrambleChars(""));
		strings[88] = unscrambleString(scrambleChars(""));
		strings[89] = unscrambleString(scrambleChars(""));
		strings[90] = unscrambleString(scrambleChars(""));
		strings[91] = unscrambleString(scrambleChars(""));
		strings[92] = unscrambleString(scrambleChars(""));
		strings[93] = unscrambleString(scrambleChars(""));
		strings[94] = unscrambleString(scrambleChars(""));
		strings[95] = unscrambleString(scrambleChars(""));
		strings[96] = unscrambleString(scrambleChars(""));
		strings[97] = unscrambleString(scrambleChars(""));
		strings[98] = unscrambleString(scrambleChars(""));
		strings[99] = unscrambleString(scrambleChars(""));
		strings[100] = unscrambleString(scrambleChars(""));
		strings[101] = unscrambleString(scrambleChars(""));
		strings[102] = unscrambleString(scrambleChars(""));
		strings[103] = unscrambleString(scrambleChars(""));
		strings[104] = unscrambleString(scrambleChars(""));
		strings[105] = unscrambleString(scrambleChars(""));
		strings[106] = unscrambleString(scrambleChars(""));
		strings[107] = unscrambleString(scrambleChars(""));
		strings[108] = unscrambleString(scrambleChars(""));
		strings[109] = unscrambleString(scrambleChars(""));
		strings[110] = unscrambleString(scrambleChars(""));
		strings[111] = unscrambleString(scrambleChars(""));
		strings[112] = unscrambleString(scrambleChars(""));
		strings[113] = unscrambleString(scrambleChars(""));
		strings[114] = unscrambleString(scrambleChars(""));
		strings[115] = unscrambleString(scrambleChars(""));
		strings[116] = unscrambleString(scrambleChars(""));
		strings[117] = unscrambleString(scrambleChars(""));
		strings[118] = unscrambleString(scrambleChars(""));
		strings[119] = unscrambleString(scrambleChars(""));
		strings[120] = unscrambleString(scrambleChars(""));
		strings[121] = unscrambleString(scrambleChars(""));
		strings[122] = unscrambleString(scrambleChars(""));
		strings[123] = unscrambleString(scrambleChars(""));
		strings[124] = unscrambleString(scrambleChars(""));
		strings[125] = unscrambleString(scrambleChars(""));
		strings[126] = unscrambleString(scrambleChars(""));
		strings[127] = unscrambleString(scrambleChars(""));
		strings[128] = unscrambleString(scrambleChars(""));
		strings[129] = unscrambleString(scrambleChars(""));
		strings[130] = unscrambleString(scrambleChars(""));
		strings[131] = unscrambleString(scrambleChars(""));
		strings[132] = unscrambleString(scrambleChars(""));
		strings[133] = unscrambleString(scrambleChars(""));
		strings[134] = unscrambleString(scrambleChars(""));
		strings[135] = unscrambleString(scrambleChars(""));
		strings[136] = unscrambleString(scrambleChars(""));
		strings[137] = unscrambleString(scrambleChars(""));
		strings[138] = unscrambleString(scrambleChars(""));
		strings[139] = unscrambleString(scrambleChars(""));
		strings[140] = unscrambleString(scrambleChars(""));
		strings[141] = unscrambleString(scrambleChars(""));
		strings[142] = unscrambleString(scrambleChars(""));
		strings[143] = unscrambleString(scrambleChars(""));
		strings[144] = unscrambleString(scrambleChars(""));
		strings[145] = unscrambleString(scrambleChars(""));
		strings[146] = unscrambleString(scrambleChars(""));
		strings[147] = unscrambleString(scrambleChars(""));
		strings[148] = unscrambleString(scrambleChars(""));
		strings[149] = unscrambleString(scrambleChars(""));
		strings[150] = unscrambleString(scrambleChars(""));
		strings[151] = unscrambleString(scrambleChars(""));
		strings[152] = unscrambleString(scrambleChars(""));
		strings[153] = unscrambleString(scrambleChars(""));
		strings[154] = unscrambleString(scrambleChars(""));
		strings[155] = unscrambleString(scrambleChars(""));
		strings[156] = unscrambleString(scrambleChars(""));
		strings[157] = unscrambleString(scrambleChars(""));
		strings[158] = unscrambleString(scrambleChars(""));
		strings[159] = unscrambleString(scrambleChars(""));
		strings[160] = unscrambleString(scrambleChars(""));
		strings[161] = unscrambleString(scrambleChars(""));
		strings[162] = unscrambleString(scrambleChars(""));
		strings[163] = unscrambleString(scrambleChars(""));
		strings[164] = unscrambleString(scrambleChars(""));
		strings[165] = unscrambleString(scrambleChars(""));
		strings[166] = unscrambleString(scrambleChars(""));
		strings[167] = unscrambleString(scrambleChars(""));
		strings[168] = unscrambleString(scrambleChars(""));
		strings[169] = unscrambleString(scrambleChars(""));
		strings[170] = unscrambleString(scrambleChars(""));
		strings[171] = unscrambleString(scrambleChars(""));
		strings[172] = unscrambleString(scrambleChars(""));
		strings[173] = unscrambleString(scrambleChars(""));
		strings[174] = unscrambleString(scrambleChars(""));
		strings[175] = unscrambleString(scrambleChars(""));
		strings[176] = unscrambleString(scrambleChars(""));
		strings[177] = unscrambleString(scrambleChars(""));
		strings[178] = unscrambleString(scrambleChars(""));
		strings[179] = unscrambleString(scrambleChars(""));
		strings[180] = unscrambleString(scrambleChars(""));
		strings[181] = unscrambleString(scrambleChars(""));
		strings[182] = unscrambleString(scrambleChars(""));
		strings[183] = unscrambleString(scrambleChars(""));
		strings[184] = unscrambleString(scrambleChars(""));
		strings[185] = unscrambleString(scrambleChars(""));
		strings[186] = unscrambleString(scrambleChars(""));
		strings[187] = unscrambleString(scrambleChars(""));
		strings[188] = unscrambleString(scrambleChars(""));
		strings[189] = unscrambleString(scrambleChars(""));
		strings[190] = unscrambleString(scrambleChars(""));
		strings[191] = unscrambleString(scrambleChars(""));
		strings[192] = unscrambleString(scrambleChars(""));
		strings[193] = unscrambleString(scrambleChars(""));
		strings[194] = unscrambleString(scrambleChars(""));
		strings[195] = unscrambleString(scrambleChars(""));
		strings[196] = unscrambleString(scrambleChars(""));
		strings[197] = unscrambleString(scrambleChars(""));
		strings[198] = unscrambleString(scrambleChars(""));
		strings[199] = unscrambleString(scrambleChars(""));
		strings[200] = unscrambleString(scrambleChars(""));
		strings[201] = unscrambleString(scrambleChars(""));
		strings[202] = unscrambleString(scrambleChars(""));
		strings[203] = unscrambleString(scrambleChars(""));
		strings[204] = unscrambleString(scrambleChars(""));
		strings[205] = unscrambleString(scrambleChars(""));
		strings[206] = unscrambleString(scrambleChars(""));
		strings[207] = unscrambleString(scrambleChars(""));
		strings[208] = unscrambleString(scrambleChars(""));
		strings[209] = unscrambleString(scrambleChars(""));
		strings[210] = unscrambleString(scrambleChars(""));
		strings[211] = unscrambleString(scrambleChars(""));
		strings[212] = unscrambleString(scrambleChars(""));
		strings[213] = unscrambleString(scrambleChars(""));
		strings[214] = unscrambleString(scrambleChars(""));
		strings[215] = unscrambleString(scrambleChars(""));
		strings[216] = unscrambleString(scrambleChars(""));
		strings[217] = unscrambleString(scrambleChars(""));
		strings[218] = unscrambleString(scrambleChars(""));
		strings[219] = unscrambleString(scrambleChars(""));
		strings[220] = unscrambleString(scrambleChars(""));
		strings[221] = unscrambleString(scrambleChars(""));
		strings[222] = unscrambleString(scrambleChars(""));
		strings[223] = unscrambleString(scrambleChars(""));
		strings[224] = unscrambleString(scrambleChars(""));
		strings[225] = unscrambleString(scrambleChars(""));
		strings[226] = unscrambleString(scrambleChars(""));
		strings[227] = unscrambleString(scrambleChars(""));
		strings[228] = unscrambleString(scrambleChars(""));
		strings[229] = unscrambleString(scrambleChars(""));
		strings[230] = unscrambleString(scrambleChars(""));
		strings[231] = unscrambleString(scrambleChars(""));
		strings[232] = unscrambleString(scrambleChars(""));
		strings[233] = unscrambleString(scrambleChars(""));
		strings[234] = unscrambleString(scrambleChars(""));
		strings[235] = unscrambleString(scrambleChars(""));
		strings[236] = unscrambleString(scrambleChars(""));
		strings[237] = unscrambleString(scrambleChars(""));
		strings[238] = unscrambleString(scrambleChars(""));
		strings[239] = unscrambleString(scrambleChars(""));
		strings[240] = unscrambleString(scrambleChars(""));
		strings[241] = unscrambleString(scrambleChars(""));
		strings[242] = unscrambleString(scrambleChars(""));
		strings[243] = unscrambleString(scrambleChars(""));
		strings[244] = unscrambleString(scrambleChars(""));
		strings[245] = unscrambleString(scrambleChars(""));
		strings[246] = unscrambleString(scrambleChars(""));
		strings[247] = unscrambleString(scrambleChars(""));
		strings[248] = unscrambleString(scrambleChars(""));
		strings[249] = unscrambleString(scrambleChars(""));
		strings[250] = unscrambleString(scrambleChars(""));
		strings[251] = unscrambleString(scrambleChars(""));
		strings[252] = unscrambleString(scrambleChars(""));
		strings[253] = unscrambleString(scrambleChars(""));
		strings[254] = unscrambleString(scrambleChars(""));
		strings[255] = unscrambleString(scrambleChars(""));
		strings[256] = unscrambleString(scrambleChars(""));
		strings[257] = unscrambleString(scrambleChars(""));
		strings[258] = unscrambleString(scrambleChars(""));
		strings[259] = unscrambleString(scrambleChars(""));
		strings[260] = unscrambleString(scrambleChars(""));
		strings[261] = unscrambleString(scrambleChars(""));
		strings[262] = unscrambleString(scrambleChars(""));
		strings[263] = unscrambleString(scrambleChars(""));
		strings[264] = unscrambleString(scrambleChars(""));
		strings[265] = unscrambleString(scrambleChars(""));
		strings[266] = unscrambleString(scrambleChars(""));
		strings[267] = unscrambleString(scrambleChars(""));
		strings[268] = unscrambleString(scrambleChars(""));
		strings[269] = unscrambleString(scrambleChars(""));
		strings[270] = unscrambleString(scrambleChars(""));
		strings[271] = unscrambleString(scrambleChars(""));
		strings[272] = unscrambleString(scrambleChars(""));
		strings[273] = unscrambleString(scrambleChars(""));
		strings[274] = unscrambleString(scrambleChars(""));
		strings[275] = unscrambleString(scrambleChars(""));
		strings[276] = unscrambleString(scrambleChars(""));
		strings[277] = unscrambleString(scrambleChars(""));
		strings[278] = unscrambleString(scrambleChars(""));
		strings[279] = unscrambleString(scrambleChars(""));
		strings[280] = unscrambleString(scrambleChars(""));
		strings[281] = unscrambleString(scrambleChars(""));
		strings[282] = unscrambleString(scrambleChars(""));
		strings[283] = unscrambleString(scrambleChars(""));
		strings[284] = unscrambleString(scrambleChars(""));
		strings[285] = unscrambleString(scrambleChars(""));
		strings[286] = unscrambleString(scrambleChars(""));
		strings[287] = unscrambleString(scrambleChars(""));
		strings[288] = unscrambleString(scrambleChars(""));
		strings[289] = unscrambleString(scrambleChars(""));
		strings[290] = unscrambleString(scrambleChars(""));
		strings[291] = unscrambleString(scrambleChars(""));
		strings[292] = unscrambleString(scrambleChars(""));
		strings[293] = unscrambleString(scrambleChars(""));
		strings[294] = unscrambleString(scrambleChars(""));
		strings[295] = unscrambleString(scrambleChars(""));
		strings[296] = unscrambleString(scrambleChars(""));
		strings[297] = unscrambleString(scrambleChars(""));
		strings[298] = unscrambleString(scrambleChars(""));
		strings[299] = unscrambleString(scrambleChars(""));
		strings[300] = unscrambleString(scrambleChars(""));
		strings[301] = unscrambleString(scrambleChars(""));
		strings[302] = unscrambleString(scrambleChars(""));
		strings[303] = unscrambleString(scrambleChars(""));
		strings[304] = unscrambleString(scrambleChars(""));
		strings[305] = unscrambleString(scrambleChars(""));
		strings[306] = unscrambleString(scrambleChars(""));
		strings[307] = unscrambleString(scrambleChars(""));
		strings[308] = unscrambleString(scrambleChars(""));
		strings[309] = unscrambleString(scrambleChars(""));
		strings[310] = unscrambleString(scrambleChars(""));
		strings[311] = unscrambleString(scrambleChars(""));
		strings[312] = unscrambleString(scrambleChars(""));
		strings[313] = unscrambleString(scrambleChars(""));
		strings[314] = unscrambleString(scrambleChars(""));
		strings[315] = unscrambleString(scrambleChars(""));
		strings[316] = unscrambleString(scrambleChars(""));
		strings[317] = unscrambleString(scrambleChars(""));
		strings[318] = unscrambleString(scrambleChars(""));
		strings[319] = unscrambleString(scrambleChars(""));
		strings[320] = unscrambleString(scrambleChars(""));
		strings[321] = unscrambleString(scrambleChars(""));
		strings[322] = unscrambleString(scrambleChars(""));
		strings[323] = unscrambleString(scrambleChars(""));
		strings[324] = unscrambleString(scrambleChars(""));
		strings[325] = unscrambleString(scrambleChars(""));
		strings[326] = unscrambleString(scrambleChars(""));
		strings[327] = unscrambleString(scrambleChars(""));
		strings[328] = unscrambleString(scrambleChars(""));
		strings[329] = unscrambleString(scrambleChars(""));
		strings[330] = unscrambleString(scrambleChars(""));
		strings[331] = unscrambleString(scrambleChars(""));
		strings[332] = unscrambleString(scrambleChars(""));
		strings[333] = unscrambleString(scrambleChars(""));
		strings[334] = unscrambleString(scrambleChars(""));
		strings[335] = unscrambleString(scrambleChars(""));
		strings[336] = unscrambleString(scrambleChars(""));
		strings[337] = unscrambleString(scrambleChars(""));
		strings[338] = unscrambleString(scrambleChars(""));
		// Published only after every entry is set. The instance initialiser for messages and all
		// methods read it after this point.
		stringTable = strings;
		// Read once, using a system property whose name is decoded like the table entries.
		lineSeparator = System.getProperty(unscrambleString(scrambleChars("")));
		collator = Collator.getInstance();
		password = null;
		stopRequested = 0;
		stopLock = new Object();
		logSource = unscrambleString(scrambleChars(""));
		// PRIMARY strength makes compare ignore case and accent differences, and every command and
		// parameter match in this class relies on that.
		collator.setStrength(Collator.PRIMARY);
		// Registers the IBM JSSE provider process-wide at class load, at the end of the provider
		// preference order. If a provider of that name is already installed, the call has no
		// effect.
		Security.addProvider(new IBMJSSEProvider2());
	}

	/**
	 * The server and authorizer statics are set before the null check, initialize then loads state
	 * from the context, and transport and session are stored last, so initialize cannot use the
	 * transport. A missing server prints a line and throws before initialize runs.
	 */
	public AdminCommandProcessor(AdminSession session, Transport transport, KeyManagerContext context)
			throws KeyManagerException
	{
		server = EKMServer.getInstance();

		authorizer = AdminAuthorizer.forContext(context);

		if (server == null) {

			System.out.println(stringTable[234]);
			throw new KeyManagerException(stringTable[233]);
		}

		this.initialize(context);
		this.transport = transport;
		this.session = session;
	}

	/**
	 * Copies the context's collaborators into fields, then settles the keystore password. It takes
	 * the config value under stringTable[149] if that is set and non-empty; otherwise it prompts
	 * on the console until a non-empty line is typed. Any failure, including end of input at the
	 * prompt, is only traced, so construction continues and the static password keeps its previous
	 * value.
	 */
	private void initialize(KeyManagerContext managerContext)
			throws KeyManagerException
	{
		this.context = managerContext;
		this.config = managerContext.getConfig();
		this.debugLog = managerContext.getDebug();
		this.keyStore = managerContext.getKeyStore();
		this.auditLog = managerContext.getAudit();
		this.keyStoreLoader = KeyStoreLoader.getInstance(this.config, this.debugLog);

		try
		{
			String password = null;
			try
			{
				// A KeyManagerException here just means there is no stored password; the prompt
				// loop below takes over.
				password = (String)this.config.get(stringTable[149]);
			}
			catch (KeyManagerException e)
			{
			}
			// Loops on empty lines so an empty password is not accepted. A null from
			// promptPassword means standard input is closed, and the exception thrown then ends
			// the wait.
			while ((password == null) || (password.length() == 0)) {
				password = promptPassword();
				// end of the input: no password will come
				if (password == null)
					throw new KeyManagerException();
			}

			// Kept in the static field because describeEntryDetails needs it later to read keys,
			// possibly from another instance.
			AdminCommandProcessor.password = password;

			// The keystore named by stringTable[148] is loaded with this password only when the
			// context supplied none; otherwise the context's keystore is kept and the method
			// returns.
			if (this.keyStore == null) {
				this.keyStore = this.keyStoreLoader.loadKeyStore(stringTable[148], password.toCharArray(), false);
			}
			else
				return;
		}
		catch (Exception ex)
		{
			this.debugLog.trace(stringTable[4], logSource, stringTable[147], ex);
		}
	}

	/**
	 * Serves commands until the server leaves STATE_RUNNING, a transport receive fails, or a
	 * console read throws. Each pass reads one command, parses it, checks access in remote modes,
	 * runs the handler chosen by the command id and sends the reply. A handler exception becomes
	 * the usage text plus a failure audit event. When the loop ends, the session is closed.
	 */
	public void run()
	{
		this.debugLog.entry(stringTable[4], logSource, stringTable[30]);

		String message = stringTable[42];
		// Set once standard input reaches end of stream. From then on, the console branch only
		// sleeps, so the thread does not spin on a closed input.
		boolean devNullReached = false;
		if (this.inputReader == null) {
			this.inputReader = new BufferedReader(new InputStreamReader(System.in));
		}
		// Re-evaluated after every command, so a halt that changes the server state ends the loop
		// on the next pass.
		while (server.getState() == EKMServer.STATE_RUNNING)
		{
			String commandMessage = null;

			if (this.transport != null) {
				TransportMessage incoming = null;
				try
				{
					// Blocks for the next message. An exception here ends the whole loop, after a
					// verify call and a trace line.
					incoming = this.transport.receive();
				} catch (Exception e) {
					// Port and address are concatenated with no separator, and the result is used
					// only for the trace line.
					String userIdentification = new StringBuffer().append(this.transport.getPort())
							.append(this.transport.getInetAddress()).toString();

					if (this.transport != null) {
						try
						{
							authorizer.verify(this.transport);
						}
						catch (Exception ignored)
						{
						}
					}
					this.debugLog.trace(stringTable[4], logSource, stringTable[40], stringTable[36] + 
							userIdentification);
					break;
				}
				try
				{
					byte[] incomingMessage = incoming.getMessageBody();
					// A body shorter than the four-byte length prefix is rejected. The catch below
					// traces it and leaves commandMessage null, which parseCommand turns into
					// command -1, so nothing is sent back.
					if ((incomingMessage == null) || (incomingMessage.length < 4)) {
						throw new IOException();
					}

					// Skip the four-byte body length prefix.
					byte[] asciiMessage = new byte[incomingMessage.length - 4];
					System.arraycopy(incomingMessage, 4, asciiMessage, 0, asciiMessage.length);
					// Decoded with the platform default charset, matching the getBytes call
					// sendMessage uses for the reply.
					commandMessage = new String(asciiMessage);

					// Commands containing the stringTable[33] marker are kept out of the debug
					// trace; all others are traced as received.
					if (commandMessage.indexOf(stringTable[33]) == -1) {
						this.debugLog.trace(stringTable[4], logSource, stringTable[40], commandMessage);
					}
				}
				catch (Exception e) {
					this.debugLog.trace(stringTable[4], logSource, stringTable[40], stringTable[44]);

					this.debugLog.trace(stringTable[4], logSource, stringTable[40], e);
				}
			} else if ((EKMServer.runMode.equalsIgnoreCase(EKMServer.consoleMode)) || (EKMServer.runMode.equalsIgnoreCase(EKMServer.localMode)))
			{
				try
				{
					// After end of input, each pass sleeps ten seconds and rechecks the server
					// state instead of reading again.
					if (devNullReached) {
						try {
							Thread.sleep(10000L);
							continue;
						}
						catch (Exception ignored)
						{
							continue;
						}
					}
					System.out.print(stringTable[39]);
					// Cleared before each console read; parseCommand sets it again from the line
					// read.
					this.command = -1;
					commandMessage = this.inputReader.readLine();
					// readLine returns null at end of stream. That null still goes through
					// parseCommand as command -1, and the flag makes later passes sleep.
					if (commandMessage == null) {
						devNullReached = true;
					}
				}
				catch (Exception e)
				{
					// A console read error ends the loop and with it the session.
					this.debugLog.trace(stringTable[4], logSource, stringTable[40], e);
					break;
				}

			}

			try
			{
				parseCommand(commandMessage);

				boolean accessAllowed = true;
				// Local and console modes skip authorization entirely. Remotely, every command
				// except login is checked. If the transport is not permitted, user and password
				// parameters in the same command are tried through authenticate before the command
				// is refused.
				if ((!EKMServer.runMode.equalsIgnoreCase(EKMServer.localMode)) && 
						(!EKMServer.runMode.equalsIgnoreCase(EKMServer.consoleMode)) && 
						(this.command != CMD_LOGIN))
				{
					accessAllowed = checkPermission();

					if (!accessAllowed) {
						int result = authenticate();
						if (result == this.authenticatedState) {
							accessAllowed = true;
						}
					}
				}
				// A refused command gets the stringTable[35] reply, and its handler is not run.
				if (!accessAllowed) {
					message = stringTable[35];
				}
				else
					switch (this.command)
					{
					// For empty input, a null message makes the send step below skip this pass.
					case -1:
						message = null;

						break;
					case CMD_SHOW_VERSION:
						message = getVersion();

						break;
					case CMD_SHOW_SERVER_STATE:
						message = getServerStatus();

						break;
					case CMD_SHOW_STATUS:
						message = showStatus();

						break;
					case CMD_SHOW_SERVICE_STATUS:
						message = server.getAdmin().getStatusText();

						break;
					case CMD_HELP:
						message = KMSAdminCmd.printHelp();

						break;
					case CMD_CREATE_GROUP:
						message = createGroup();

						break;
					case CMD_ADD_GROUP:
						message = addGroup();

						break;
					case CMD_ADD_KEY:
						message = addKey();

						break;
					case CMD_ADD_ALIAS_TO_GROUP:
						message = addAliasToGroup();

						break;
					case CMD_DELETE_GROUP:
						message = deleteGroup();

						break;
					case CMD_REMOVE_ALIAS_FROM_GROUP:
						message = removeAliasFromGroup();

						break;
					case CMD_LIST_GROUPS:
						message = listGroups();

						break;
					case CMD_SET_KEYSTORE:
						message = setKeyStoreConfig();

						break;
					case CMD_LIST_KEYS:
						message = listKeys();

						break;
					case CMD_LIST_DKI:
						message = listDkiEntries();

						break;
					case CMD_SHOW_KEY:
						message = showKeyInfo();

						break;
					case CMD_DELETE_ENTRY:
						message = deleteEntry();

						break;
					case CMD_UPDATE_CONFIG:
						message = updateConfig();

						break;
					case CMD_LIST_SETTINGS:
						message = listSettings();

						break;
					case CMD_UPDATE_ENTRY:
						message = updateEntry();

						break;
					case CMD_SET_PROTECTION:
						message = setAliasProtection();

						break;
					case CMD_DISABLE_ALIAS:
						message = disableAlias();

						break;
					case CMD_MANAGE_GROUP:
						message = manageGroup();

						break;
					case CMD_HALT_SERVER:
						message = haltServer();

						break;
					case CMD_CHECK_ACCESS:
						message = checkAccess();

						break;
					// Login replies with stringTable[34] on success and stringTable[31] otherwise.
					// authenticate returns only those two states, so one of the two replies is
					// always chosen.
					case CMD_LOGIN:
					{
						int result = authenticate();
						if (result == this.authenticatedState) {
							message = stringTable[34];
						} else if (result == this.unauthenticatedState) {
							message = stringTable[31];
						}

						break;
					}
					case CMD_CHANGE_PASSWORD:
						message = changePassword();

						break;
					// Exit shuts the process down only in console and local modes. It halts a
					// running server, stops workers, releases keys, shuts down the debug log,
					// records a success audit event if enabled, shuts down the audit log and calls
					// System.exit. Remote callers get an empty reply, and nothing stops.
					case CMD_EXIT:
						if ((EKMServer.runMode.equalsIgnoreCase(EKMServer.consoleMode)) || 
								(EKMServer.runMode.equalsIgnoreCase(EKMServer.localMode)))
						{
							System.out.println(stringTable[32]);
							// haltServer is skipped if the server has already left the running
							// state; the shutdown steps below run either way.
							if (server.getState() == EKMServer.STATE_RUNNING)
								haltServer();
							server.getAdmin().stopWorkers();
							server.getAdmin().releaseKeys();

							if (this.debugLog != null) {
								this.debugLog.shutdown();
							}
							try
							{
								if (this.auditLog.isOn(stringTable[43], stringTable[18]))
								{
									CommandAuditEvent event = new CommandAuditEvent(this, stringTable[37], new AuditSource(stringTable[11]), new AuditAttribute(stringTable[11], stringTable[41]), new AuditOutcome(true));

									this.auditLog.record(event);
								}
							} catch (KeyManagerException ex) {
								this.debugLog.trace(stringTable[4], logSource, stringTable[30], ex);
							}

							if (this.auditLog != null) {
								this.auditLog.shutdown();
							}
							// Exits with status 0 here, so neither the reply step nor the stop
							// check below is reached for this command.
							System.exit(0);
						} else {
							message = "";
						}break;
					case CMD_REFRESH_KEYSTORE:
						message = refreshKeyStore();

						break;
					// Ids with no case, such as 9 from mapCommand or the fallback 1000 for an
					// unknown word, get the usage text.
					default:
						message = usageMessage();
					}
			}
			catch (Exception e) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[30], e);

				message = usageMessage();
				try
				{
					if (this.auditLog.isOn(stringTable[43], stringTable[22]))
					{
						CommandAuditEvent event = new CommandAuditEvent(this, stringTable[38], new AuditSource(stringTable[11]), new AuditAttribute(stringTable[11], stringTable[41]), new AuditOutcome(false));

						this.auditLog.record(event);
					}
				}
				catch (KeyManagerException ex) {
					this.debugLog.trace(stringTable[4], logSource, stringTable[30], ex);
				}

				e.getLocalizedMessage();
			}

			try
			{
				// The reply goes out before the stop check below, so the result of a halt still
				// reaches the caller.
				if (message != null) {
					sendMessage(message, (short)1);
				}
			}
			catch (Exception e) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[30], e);
			}

			this.debugLog.exit(stringTable[4], logSource, stringTable[30]);

			// haltServer raises the flag. Checking it here, after the reply, makes the JVM exit at
			// the end of the pass that ran the halt.
			synchronized (stopLock) {
				if (stopRequested == 1) {
					System.exit(0);
				}
			}
		}
		// Reached whenever the loop ends, including after a receive failure or a console read
		// error.
		this.session.endSession();
	}

	/**
	 * Returns an empty reply when authorizer.verify accepts the current transport, and the
	 * stringTable[57] message when it throws. With no transport, verify is given null, and its
	 * outcome is then up to the authorizer.
	 */
	String checkAccess()
	{
		String message = "";

		try {
			authorizer.verify(this.transport);
		}
		catch (Exception e)
		{
			message = stringTable[57];
		}
		return message;
	}

	/**
	 * Takes the new password from the parameter matching stringTable[239] and digests its bytes
	 * with the algorithm named by stringTable[236]. It hex-encodes the digest, stores it under
	 * ENCRYPTED_MARKER, then syncs and reloads the config. A missing parameter gives usage text;
	 * any failure is traced and replaces the preset success message with the stringTable[237]
	 * message.
	 */
	String changePassword()
			throws KeyManagerException
	{
		String message = this.messages.getMessage(stringTable[240]);
		try {
			ProviderCryptoHelper helper = new ProviderCryptoHelper(this.context);

			Set entries = this.parameters.keySet();
			String password = null;
			Iterator iterator = entries.iterator();
			while (iterator.hasNext()) {
				String key = (String)iterator.next();
				if (collator.compare(key, stringTable[239]) == 0) {
					password = (String)this.parameters.get(key);
				}
			}

			if (password == null) {
				return usageMessage();
			}

			// Uses the platform default charset, so the stored digest of a non-ASCII password
			// depends on the JVM's encoding.
			byte[] binary = password.getBytes();

			byte[] encrypted = helper.digest(stringTable[236], binary, 0, binary.length);

			password = Logic.byteArrayToHexString(encrypted);

			this.config.add(ENCRYPTED_MARKER, password);
			// The value is written with sync and read back with reload before the reply is
			// returned.
			this.config.sync();
			this.config.reload();
		} catch (Exception e) {
			this.debugLog.trace(stringTable[4], logSource, stringTable[238], e);

			message = this.messages.getMessage(stringTable[237]);
		}

		return message;
	}

	/**
	 * The digest that changePassword keeps the admin password with, under
	 * the config key ENCRYPTED_MARKER.
	 */
	public static String getPasswordDigestAlgorithm()
	{
		return stringTable[236];
	}

	public void close()
	{
	}

	/**
	 * Maps the command id to the action name the authorizer checks for the current transport. Ids
	 * without a case get an empty action name and are judged by whatever permits returns for it.
	 * These include set-keystore, set-protection, show-status, check-access, change-password and
	 * -1.
	 */
	private boolean checkPermission()
	{
		String action = "";

		switch (this.command) {
		case CMD_SHOW_VERSION:
			action = stringTable[315];
			break;
		case CMD_SHOW_SERVER_STATE:
			action = stringTable[305];
			break;
		case CMD_SHOW_SERVICE_STATUS:
			action = stringTable[303];
			break;
		case CMD_HELP:
			action = stringTable[304];
			break;
		case CMD_CREATE_GROUP:
			action = stringTable[307];
			break;
		case CMD_ADD_GROUP:
			action = stringTable[294];
			break;
		case CMD_ADD_KEY:
			action = stringTable[298];
			break;
		case CMD_ADD_ALIAS_TO_GROUP:
			action = stringTable[309];
			break;
		case CMD_DELETE_GROUP:
			action = stringTable[301];
			break;
		case CMD_REMOVE_ALIAS_FROM_GROUP:
			action = stringTable[312];
			break;
		case CMD_LIST_GROUPS:
			action = stringTable[317];
			break;
		case CMD_LIST_KEYS:
			action = stringTable[308];
			break;
		case CMD_LIST_DKI:
			action = stringTable[300];
			break;
		case CMD_SHOW_KEY:
			action = stringTable[295];
			break;
		case CMD_DELETE_ENTRY:
			action = stringTable[306];
			break;
		case CMD_UPDATE_CONFIG:
			action = stringTable[302];
			break;
		case CMD_LIST_SETTINGS:
			action = stringTable[310];
			break;
		case CMD_UPDATE_ENTRY:
			action = stringTable[311];
			break;
		case CMD_DISABLE_ALIAS:
			action = stringTable[313];
			break;
		case CMD_MANAGE_GROUP:
			action = stringTable[316];
			break;
		case CMD_HALT_SERVER:
			action = stringTable[314];
			break;
		// Login has an action here, but run does not call checkPermission for it.
		case CMD_LOGIN:
			action = stringTable[297];
			break;
		case CMD_EXIT:
			action = stringTable[299];
			break;
		case CMD_REFRESH_KEYSTORE:
			action = stringTable[296];
			break;
		default:
			action = "";
		}

		boolean accept = authorizer.permits(this.transport, action);
		return accept;
	}

	/**
	 * Reads the user name and password from the parameters matching stringTable[292] and
	 * stringTable[291]. If either is absent, it returns unauthenticatedState without calling the
	 * authorizer. Otherwise authorizer.authenticate decides, and any exception it throws is traced
	 * and also counts as unauthenticated.
	 */
	private int authenticate()
	{
		this.debugLog.entry(stringTable[4], logSource, stringTable[293]);

		int result = this.unauthenticatedState;

		String userName = null;
		String password = null;

		Set entries = this.parameters.keySet();

		Iterator iterator = entries.iterator();
		while (iterator.hasNext()) {
			String key = (String)iterator.next();
			if (collator.compare(key, stringTable[292]) == 0)
				userName = (String)this.parameters.get(key);
			else if (collator.compare(key, stringTable[291]) == 0) {
				password = (String)this.parameters.get(key);
			}
		}
		if (userName == null)
			return result;
		if (password == null) {
			return result;
		}
		boolean isAuthenticated;
		try {
			isAuthenticated = authorizer.authenticate(userName, password.toCharArray(), this.transport);

			if (isAuthenticated)
				result = this.authenticatedState;
		}
		catch (Exception e) {
			this.debugLog.trace(stringTable[4], logSource, stringTable[290], e);
		}

		return result;
	}

	/**
	 * Replies with a fixed header, then asks the admin service to refresh and re-reads this
	 * instance's keystore from the context. A context that cannot be obtained adds the
	 * stringTable[48] line instead. A KeyManagerException from the refresh adds the
	 * stringTable[62] line and a failure audit event.
	 */
	private String refreshKeyStore()
	{
		StringBuffer message = new StringBuffer();

		message.append(this.messages.getMessage(stringTable[59]));
		message.append(lineSeparator);
		message.append(stringTable[58] + lineSeparator);

		KeyManagerContext localContext = null;
		try
		{
			// Used only as a presence check; the refresh itself goes through server and
			// this.context.
			localContext = KeyManagerContext.getInstance();
		}
		catch (Exception ex) {
			this.debugLog.trace(stringTable[4], logSource, stringTable[63], ex);

			this.debugLog.trace(stringTable[4], logSource, stringTable[63], stringTable[61]);
		}

		try
		{
			if (localContext != null) {
				server.getAdmin().refresh();
				// Picked up again from the context so that later listings in this instance use the
				// context's current keystore.
				this.keyStore = this.context.getKeyStore();

				message.append(this.messages.getMessage(stringTable[60]));
				message.append(lineSeparator);
			}
			else {
				message.append(this.messages.getMessage(stringTable[48]));
				message.append(lineSeparator);
			}
		}
		catch (KeyManagerException ex) {
			// A refresh failure still returns the header and a failure line rather than throwing;
			// the failure audit is attempted first.
			try {
				if (this.auditLog.isOn(stringTable[43], stringTable[22]))
				{
					CommandAuditEvent event = new CommandAuditEvent(this, stringTable[38], new AuditSource(stringTable[11]), new AuditAttribute(stringTable[11], stringTable[41]), new AuditOutcome(false));

					this.auditLog.record(event);
				}
			}
			catch (KeyManagerException auditEx) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[63], auditEx);
			}

			this.debugLog.trace(stringTable[4], logSource, stringTable[30], ex);
			message.append(this.messages.getMessage(stringTable[62]));
			message.append(lineSeparator);
		}

		return message.toString();
	}

	/**
	 * Sets or clears the admin service's value for a group. A stringTable[257] flag plus group and
	 * entries calls setGroupValue; a stringTable[254] flag plus group calls removeGroupValue.
	 * Missing pieces give usage text, and a failed call gives the matching error message with the
	 * exception text appended. Success leaves the reply empty, and both outcomes are audited.
	 */
	private String manageGroup()
	{
		String message = "";
		boolean alter = false;
		boolean clear = false;
		String groupName = null;
		String entries = null;
		Set ts = this.parameters.keySet();
		Iterator iterator = ts.iterator();
		while (iterator.hasNext()) {
			String key = (String)iterator.next();
			// When both flags are given, the one the HashMap yields last decides the mode, because
			// the clear flag also resets alter.
			if (collator.compare(key, stringTable[257]) == 0) {
				alter = true;
			}
			else if (collator.compare(key, stringTable[254]) == 0) {
				alter = false;
				clear = true;
			}
			else if (collator.compare(key, stringTable[251]) == 0) {
				groupName = (String)this.parameters.get(key);
			}
			else if (collator.compare(key, stringTable[255]) == 0) {
				entries = (String)this.parameters.get(key);
			}

		}

		// Refuses a group named exactly ENCRYPTED_MARKER (a case-sensitive match) before any
		// change.
		if ((groupName != null) && (groupName.equals(ENCRYPTED_MARKER))) {
			return this.messages.getMessage(stringTable[252]);
		}

		String scopeMessage;
		if (alter) {
			if (groupName != null) {
				if (entries == null) {
					return usageMessage();
				}
				try
				{
					server.getAdmin().setGroupValue(groupName, entries);

					try
					{
						if (this.auditLog.isOn(stringTable[121], stringTable[18]))
						{
							GroupAuditEvent event = new GroupAuditEvent(this, stringTable[111], new AuditSource(stringTable[11]), new AuditOutcome(true));

							event.addDetail(stringTable[253] + groupName + "" + entries);

							this.auditLog.record(event);
						}
					} catch (KeyManagerException ex) {
						this.debugLog.trace(stringTable[4], logSource, stringTable[259], ex);
					}

				}
				catch (KeyManagerException ex)
				{
					this.debugLog.trace(stringTable[4], logSource, stringTable[259], ex);

					// The exception text, when present, follows the stringTable[256] message and
					// is also added to the failure audit event.
					scopeMessage = ex.getLocalizedMessage();
					if (scopeMessage != null)
						message = this.messages.getMessage(stringTable[256]) + " " + scopeMessage;
					else {
						message = this.messages.getMessage(stringTable[256]);
					}
					try
					{
						if (this.auditLog.isOn(stringTable[121], stringTable[22]))
						{
							GroupAuditEvent event = new GroupAuditEvent(this, stringTable[111], new AuditSource(stringTable[11]), new AuditOutcome(false));

							event.addDetail(stringTable[253] + groupName + "" + entries);

							if (scopeMessage != null) {
								event.addDetail(scopeMessage);
							}

							this.auditLog.record(event);
						}
					} catch (KeyManagerException auditEx) {
						this.debugLog.trace(stringTable[4], logSource, stringTable[259], auditEx);
					}

				}
			}
			else
			{
				message = usageMessage();
			}
		} else if ((clear) && (groupName != null)) {
			try
			{
				// The clear branch needs only the group; any entries parameter is ignored here.
				server.getAdmin().removeGroupValue(groupName);

				try
				{
					if (this.auditLog.isOn(stringTable[121], stringTable[18]))
					{
						GroupAuditEvent event = new GroupAuditEvent(this, stringTable[81], new AuditSource(stringTable[11]), new AuditOutcome(true));

						event.addDetail(stringTable[260] + 
								groupName);

						this.auditLog.record(event);
					}
				} catch (KeyManagerException ex) {
					this.debugLog.trace(stringTable[4], logSource, stringTable[259], ex);
				}
			}
			catch (KeyManagerException ex)
			{
				this.debugLog.trace(stringTable[4], logSource, stringTable[259], ex);

				scopeMessage = ex.getLocalizedMessage();
				if (scopeMessage != null)
					message = this.messages.getMessage(stringTable[258]) + " " + scopeMessage;
				else {
					message = this.messages.getMessage(stringTable[258]);
				}
				try
				{
					if (this.auditLog.isOn(stringTable[121], stringTable[22]))
					{
						GroupAuditEvent event = new GroupAuditEvent(this, stringTable[81], new AuditSource(stringTable[11]), new AuditOutcome(false));

						event.addDetail(stringTable[260] + groupName);

						this.auditLog.record(event);
					}
				} catch (KeyManagerException auditEx) {
					this.debugLog.trace(stringTable[4], logSource, stringTable[259], auditEx);
				}

			}

		}
		else
		{
			message = usageMessage();
		}

		return message;
	}

	/**
	 * Disables the alias given under stringTable[83] through the admin service. On success the
	 * reply joins stringTable[80], the alias and stringTable[85] with spaces. A
	 * KeyManagerException gives the stringTable[82] message with the exception text. Both outcomes
	 * are audited as key-store events carrying the alias.
	 */
	private String disableAlias()
	{
		String message = "";
		String alias = null;
		Set ts = this.parameters.keySet();
		Iterator iterator = ts.iterator();
		while (iterator.hasNext()) {
			String key = (String)iterator.next();
			if (collator.compare(key, stringTable[83]) == 0) {
				alias = (String)this.parameters.get(key);
			}
		}
		if (alias == null) {
			message = usageMessage();
		}
		else {
			try
			{
				server.getAdmin().disable(alias);

				message = this.messages.getMessage(stringTable[80]) + " " + alias + " " + 
						this.messages.getMessage(stringTable[85]);

				try
				{
					if (this.auditLog.isOn(stringTable[75], stringTable[18]))
					{
						KeyStoreAuditEvent event = new KeyStoreAuditEvent(this, stringTable[81], alias, logSource, true);

						this.auditLog.record(event);
					}
				} catch (KeyManagerException ex) {
					this.debugLog.trace(stringTable[4], logSource, stringTable[84], ex);
				}
			} catch (KeyManagerException ex) {
				String excMsg = ex.getLocalizedMessage();
				if (excMsg != null)
					message = this.messages.getMessage(stringTable[82]) + " " + excMsg;
				else {
					message = this.messages.getMessage(stringTable[82]);
				}
				this.debugLog.trace(stringTable[4], logSource, stringTable[84], ex);
				try
				{
					if (this.auditLog.isOn(stringTable[75], stringTable[22]))
					{
						KeyStoreAuditEvent event = new KeyStoreAuditEvent(this, stringTable[81], alias, logSource, false);

						if (excMsg != null) {
							event.addDetail(excMsg);
						}
						this.auditLog.record(event);
					}
				} catch (KeyManagerException auditEx) {
					this.debugLog.trace(stringTable[4], logSource, stringTable[84], auditEx);
				}
			}
		}

		return message;
	}

	/**
	 * Changes where the named group's data is protected. One of three keys chooses the protection
	 * type and its audit label, and stringTable[13] names the group. stringTable[9] or
	 * stringTable[23] chooses data type 11 or 10 together with the old-protection label; 11 is the
	 * default. If several protection keys are present, the last one in HashMap order wins.
	 */
	private String setAliasProtection()
	{
		String message = "";
		int protectionType = 0;
		String groupName = null;
		int dataType = 11;
		String oldProtection = stringTable[7];
		String newProtection = null;

		Set entries = this.parameters.keySet();
		Iterator iterator = entries.iterator();
		while (iterator.hasNext()) {
			String key = (String)iterator.next();
			if (collator.compare(key, stringTable[20]) == 0) {
				protectionType = AdminService.KEY_GROUPS & AdminService.KEY_STORE;
				newProtection = stringTable[15];
			} else if (collator.compare(key, stringTable[10]) == 0) {
				protectionType = AdminService.KEY_GROUPS;
				newProtection = stringTable[24];
			} else if (collator.compare(key, stringTable[19]) == 0) {
				protectionType = AdminService.KEY_STORE;
				newProtection = stringTable[17];
			} else if (collator.compare(key, stringTable[13]) == 0) {
				groupName = (String)this.parameters.get(key);
			} else if (collator.compare(key, stringTable[9]) == 0) {
				dataType = 11;
				oldProtection = stringTable[7];
			}
			else if (collator.compare(key, stringTable[23]) == 0) {
				dataType = 10;
				oldProtection = stringTable[16];
			}

		}

		// Without a group, or with a protection type of zero, the usage text is returned and
		// nothing changes.
		if ((groupName == null) || (protectionType == 0)) {
			return usageMessage();
		}
		try
		{
			// Group, protection type and data type are passed in that order.
			server.getAdmin().setProtection(groupName, protectionType, dataType);

			message = this.messages.getMessage(stringTable[12]);

			try
			{
				if (this.auditLog.isOn(stringTable[8], stringTable[18]))
				{
					// The audit event pairs the label chosen by the data-type key with the label
					// chosen by the protection key.
					KeyAuditEvent event = new KeyAuditEvent(this, oldProtection, new AuditAttribute(newProtection), new AuditSource(stringTable[11]), new AuditOutcome(true));

					this.auditLog.record(event);
				}
			} catch (KeyManagerException ex) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[21], ex);
			}
		}
		catch (Exception ex) {
			// Every Exception is caught here, not only KeyManagerException, so any failure from
			// setProtection is reported and audited as a failure.
			String excMsg = ex.getLocalizedMessage();
			if (excMsg != null)
				message = this.messages.getMessage(stringTable[14]) + " " + excMsg;
			else {
				message = this.messages.getMessage(stringTable[14]);
			}
			try
			{
				if (this.auditLog.isOn(stringTable[8], stringTable[22]))
				{
					KeyAuditEvent event = new KeyAuditEvent(this, oldProtection, new AuditAttribute(newProtection), new AuditSource(stringTable[11]), new AuditOutcome(false));

					if (excMsg != null) {
						event.addDetail(excMsg);
					}
					this.auditLog.record(event);
				}
			} catch (KeyManagerException auditEx) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[21], auditEx);
			}

		}

		return message;
	}

	/**
	 * Adds an alias to a key group and saves the group store. When a keystore is loaded, the group
	 * must name a key entry in it; the group's DKI cache value, if any, supplies the alias passed
	 * to addAlias as kmfAlias. The stringTable[136] and stringTable[3] values are required; the
	 * key, name and allowed-methods parameters are optional.
	 */
	private String addKey()
	{
		String message = "";
		String oldProtection = stringTable[227];
		String groupName = null;
		String entryAlias = null;
		String entryKey = null;
		String entryName = null;
		String allowedMethods = null;
		Set entries = this.parameters.keySet();
		Iterator iterator = entries.iterator();
		while (iterator.hasNext()) {
			String key = (String)iterator.next();
			if (collator.compare(key, stringTable[136]) == 0) {
				entryAlias = (String)this.parameters.get(key);
			} else if (collator.compare(key, stringTable[3]) == 0) {
				groupName = (String)this.parameters.get(key);
			} else if (collator.compare(key, stringTable[229]) == 0) {
				entryKey = (String)this.parameters.get(key);
			}
			else if (collator.compare(key, stringTable[226]) == 0) {
				entryName = (String)this.parameters.get(key);
			}
			else if (collator.compare(key, stringTable[232]) == 0) {
				allowedMethods = (String)this.parameters.get(key);
			}

		}

		String kmfAlias = null;
		// If neither the field nor the context has a keystore, the key-entry check below is
		// skipped, and kmfAlias can come only from the DKI cache.
		if (this.keyStore == null) {
			this.keyStore = this.context.getKeyStore();
		}

		if ((this.keyStore != null) && (groupName != null)) {
			try {
				// Rejects a group that is absent from the keystore or is not a key entry; the
				// reply joins the stringTable[231] message with stringTable[230].
				if ((!this.keyStore.containsAlias(groupName)) || (!this.keyStore.isKeyEntry(groupName))) {
					message = this.messages.getMessage(stringTable[231]) + 
							stringTable[230];
					return message;
				}
				kmfAlias = groupName;
			} catch (Exception ex) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[228], ex);
				message = this.messages.getMessage(stringTable[231]);

				return message;
			}
		}

		// Checked after the keystore lookup, so a command that lacks the alias and names a bad
		// group reports the group error first.
		if ((entryAlias == null) || (groupName == null)) {
			return usageMessage();
		}
		try
		{
			this.keyGroupAdmin = this.context.getKeyGroupAdmin();
			this.keyGroupManager = this.context.getKeyGroupManager();
			if (this.keyGroupManager != null) {
				// Cache values are split on ':' by splitEscaped. With exactly five fields, a fifth
				// field of 24 or more characters is cut to its first 24, and one of exactly 21 is
				// used whole; anything else falls back to the whole raw value. Example: a
				// 30-character fifth field gives its first 24 characters, while a four-field
				// record gives the entire cache string.
				Hashtable dkiCache = this.keyGroupManager.getDkiCache();
				if (dkiCache.containsKey(groupName)) {
					String curValue = (String)dkiCache.get(groupName);
					String[] splitValue = splitEscaped(curValue);
					if ((splitValue.length == 5) && (splitValue[4].length() >= 24)) {
						kmfAlias = splitValue[4].substring(0, 24);
					} else if ((splitValue.length == 5) && (splitValue[4].length() == 21))
						kmfAlias = splitValue[4];
					else {
						kmfAlias = curValue;
					}
				}
			}
			// The key text is passed twice as separate char arrays; with no key, both slots get
			// null.
			if (entryKey != null)
				this.keyGroupAdmin.addAlias(entryAlias, groupName, entryKey.toCharArray(), true, groupName, 
						kmfAlias, entryName, allowedMethods, entryKey.toCharArray());
			else {
				this.keyGroupAdmin.addAlias(entryAlias, groupName, null, true, groupName, 
						kmfAlias, entryName, allowedMethods, null);
			}
			// The store is saved right after the change, before the success message is chosen, and
			// a save failure is reported like an add failure.
			this.keyGroupAdmin.saveKeyGroupDataStore();

			message = this.messages.getMessage(stringTable[225]);

			try
			{
				if (this.auditLog.isOn(stringTable[52], stringTable[18]))
				{
					KeyAuditEvent event = new KeyAuditEvent(this, oldProtection, new AuditAttribute(oldProtection), new AuditSource(stringTable[11]), new AuditOutcome(true));

					this.auditLog.record(event);
				}
			} catch (KeyManagerException ex) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[228], ex);
			}
		}
		catch (Exception ex) {
			// Uses getMessage rather than getLocalizedMessage, like the other group-store handlers
			// below.
			String excMsg = ex.getMessage();
			if (excMsg != null)
				message = this.messages.getMessage(stringTable[231]) + " " + excMsg;
			else {
				message = this.messages.getMessage(stringTable[231]);
			}
			try
			{
				if (this.auditLog.isOn(stringTable[52], stringTable[22]))
				{
					KeyAuditEvent event = new KeyAuditEvent(this, oldProtection, new AuditAttribute(oldProtection), new AuditSource(stringTable[11]), new AuditOutcome(false));

					if (excMsg != null) {
						event.addDetail(excMsg);
					}
					this.auditLog.record(event);
				}
			} catch (KeyManagerException auditEx) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[228], auditEx);
			}

		}

		return message;
	}

	/**
	 * Creates a key group named by stringTable[247] and saves the group store. Success returns
	 * stringTable[250]; any exception returns stringTable[249] with its message. Both outcomes are
	 * audited with stringTable[248] as both old and new value.
	 */
	private String createGroup()
	{
		String message = "";
		String oldProtection = stringTable[248];
		String groupName = null;
		Set entries = this.parameters.keySet();
		Iterator iterator = entries.iterator();
		while (iterator.hasNext()) {
			String key = (String)iterator.next();
			if (collator.compare(key, stringTable[247]) == 0) {
				groupName = (String)this.parameters.get(key);
			}

		}

		if (groupName == null) {
			return usageMessage();
		}
		try
		{
			this.keyGroupAdmin = this.context.getKeyGroupAdmin();

			// The group name is passed as a char array.
			this.keyGroupAdmin.createKeyGroup(groupName.toCharArray());
			this.keyGroupAdmin.saveKeyGroupDataStore();

			message = this.messages.getMessage(stringTable[250]);
			try
			{
				if (this.auditLog.isOn(stringTable[52], stringTable[18]))
				{
					KeyAuditEvent event = new KeyAuditEvent(this, oldProtection, new AuditAttribute(oldProtection), new AuditSource(stringTable[11]), new AuditOutcome(true));

					this.auditLog.record(event);
				}
			} catch (KeyManagerException ex) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[228], ex);
			}
		}
		catch (Exception ex) {
			String excMsg = ex.getMessage();
			if (excMsg != null)
				message = this.messages.getMessage(stringTable[249]) + " " + excMsg;
			else {
				message = this.messages.getMessage(stringTable[249]);
			}
			try
			{
				if (this.auditLog.isOn(stringTable[52], stringTable[22]))
				{
					KeyAuditEvent event = new KeyAuditEvent(this, oldProtection, new AuditAttribute(oldProtection), new AuditSource(stringTable[11]), new AuditOutcome(false));

					if (excMsg != null) {
						event.addDetail(excMsg);
					}
					this.auditLog.record(event);
				}
			} catch (KeyManagerException auditEx) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[228], auditEx);
			}

		}

		return message;
	}

	/**
	 * Follows the same steps as createGroup, but reads the name from stringTable[136], calls
	 * addGroup and uses stringTable[245] as the audit label.
	 */
	private String addGroup()
	{
		String message = "";
		String oldProtection = stringTable[245];
		String groupName = null;
		Set entries = this.parameters.keySet();
		Iterator iterator = entries.iterator();
		while (iterator.hasNext()) {
			String key = (String)iterator.next();
			if (collator.compare(key, stringTable[136]) == 0) {
				groupName = (String)this.parameters.get(key);
			}

		}

		if (groupName == null) {
			return usageMessage();
		}
		try
		{
			this.keyGroupAdmin = this.context.getKeyGroupAdmin();

			this.keyGroupAdmin.addGroup(groupName);
			this.keyGroupAdmin.saveKeyGroupDataStore();

			message = this.messages.getMessage(stringTable[244]);
			try
			{
				if (this.auditLog.isOn(stringTable[52], stringTable[18]))
				{
					KeyAuditEvent event = new KeyAuditEvent(this, oldProtection, new AuditAttribute(oldProtection), new AuditSource(stringTable[11]), new AuditOutcome(true));

					this.auditLog.record(event);
				}
			} catch (KeyManagerException ex) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[243], ex);
			}
		}
		catch (Exception ex) {
			String excMsg = ex.getMessage();
			if (excMsg != null)
				message = this.messages.getMessage(stringTable[246]) + " " + excMsg;
			else {
				message = this.messages.getMessage(stringTable[246]);
			}
			try
			{
				if (this.auditLog.isOn(stringTable[52], stringTable[22]))
				{
					KeyAuditEvent event = new KeyAuditEvent(this, oldProtection, new AuditAttribute(oldProtection), new AuditSource(stringTable[11]), new AuditOutcome(false));

					if (excMsg != null) {
						event.addDetail(excMsg);
					}
					this.auditLog.record(event);
				}
			} catch (KeyManagerException auditEx) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[243], auditEx);
			}

		}

		return message;
	}

	/**
	 * Links an entry to a group and saves the store. All three parameters are required: the
	 * stringTable[336] name, the stringTable[332] alias and the stringTable[330] group.
	 */
	private String addAliasToGroup()
	{
		String message = "";
		String oldProtection = stringTable[334];
		String groupName = null;
		String entryAlias = null;
		String entryName = null;
		Set entries = this.parameters.keySet();
		Iterator iterator = entries.iterator();
		while (iterator.hasNext()) {
			String key = (String)iterator.next();
			if (collator.compare(key, stringTable[332]) == 0) {
				entryAlias = (String)this.parameters.get(key);
			} else if (collator.compare(key, stringTable[330]) == 0) {
				groupName = (String)this.parameters.get(key);
			} else if (collator.compare(key, stringTable[336]) == 0) {
				entryName = (String)this.parameters.get(key);
			}
		}
		if ((entryName == null) || (entryAlias == null) || (groupName == null)) {
			return usageMessage();
		}
		try {
			this.keyGroupAdmin = this.context.getKeyGroupAdmin();

			// Arguments go in the order name, group, alias.
			this.keyGroupAdmin.addAliasToGroup(entryName, groupName, entryAlias);

			this.keyGroupAdmin.saveKeyGroupDataStore();

			message = this.messages.getMessage(stringTable[335]);
			try
			{
				if (this.auditLog.isOn(stringTable[52], stringTable[18]))
				{
					KeyAuditEvent event = new KeyAuditEvent(this, oldProtection, new AuditAttribute(oldProtection), new AuditSource(stringTable[11]), new AuditOutcome(true));

					this.auditLog.record(event);
				}
			} catch (KeyManagerException ex) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[333], ex);
			}
		}
		catch (Exception ex) {
			String excMsg = ex.getMessage();
			if (excMsg != null)
				message = this.messages.getMessage(stringTable[331]) + " " + excMsg;
			else {
				message = this.messages.getMessage(stringTable[331]);
			}
			try
			{
				if (this.auditLog.isOn(stringTable[52], stringTable[22]))
				{
					KeyAuditEvent event = new KeyAuditEvent(this, oldProtection, new AuditAttribute(oldProtection), new AuditSource(stringTable[11]), new AuditOutcome(false));

					if (excMsg != null) {
						event.addDetail(excMsg);
					}
					this.auditLog.record(event);
				}
			} catch (KeyManagerException auditEx) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[333], auditEx);
			}

		}

		return message;
	}

	/**
	 * Deletes the group named by stringTable[51] and saves the store. It replies with
	 * stringTable[50] or with the stringTable[53] error and audits either outcome.
	 */
	private String deleteGroup()
	{
		String message = "";
		String oldProtection = stringTable[54];
		String groupName = null;
		Set entries = this.parameters.keySet();
		Iterator iterator = entries.iterator();
		while (iterator.hasNext()) {
			String key = (String)iterator.next();
			if (collator.compare(key, stringTable[51]) == 0) {
				groupName = (String)this.parameters.get(key);
			}

		}

		if (groupName == null) {
			return usageMessage();
		}
		try
		{
			this.keyGroupAdmin = this.context.getKeyGroupAdmin();

			this.keyGroupAdmin.deleteGroup(groupName);
			this.keyGroupAdmin.saveKeyGroupDataStore();

			message = this.messages.getMessage(stringTable[50]);
			try
			{
				if (this.auditLog.isOn(stringTable[52], stringTable[18]))
				{
					KeyAuditEvent event = new KeyAuditEvent(this, oldProtection, new AuditAttribute(oldProtection), new AuditSource(stringTable[11]), new AuditOutcome(true));

					this.auditLog.record(event);
				}
			} catch (KeyManagerException ex) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[49], ex);
			}
		}
		catch (Exception ex) {
			String excMsg = ex.getMessage();
			if (excMsg != null)
				message = this.messages.getMessage(stringTable[53]) + " " + excMsg;
			else {
				message = this.messages.getMessage(stringTable[53]);
			}
			try
			{
				if (this.auditLog.isOn(stringTable[52], stringTable[22]))
				{
					KeyAuditEvent event = new KeyAuditEvent(this, oldProtection, new AuditAttribute(oldProtection), new AuditSource(stringTable[11]), new AuditOutcome(false));

					if (excMsg != null) {
						event.addDetail(excMsg);
					}
					this.auditLog.record(event);
				}
			} catch (KeyManagerException auditEx) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[49], auditEx);
			}
		}

		return message;
	}

	/**
	 * Removes an alias from a group and saves the store. The value under stringTable[3] is passed
	 * first and the value under stringTable[136] second, and both are required.
	 */
	private String removeAliasFromGroup() {
		String message = "";
		String oldProtection = stringTable[277];
		String alias = null;
		String groupName = null;
		Set entries = this.parameters.keySet();
		Iterator iterator = entries.iterator();
		while (iterator.hasNext()) {
			String key = (String)iterator.next();
			if (collator.compare(key, stringTable[3]) == 0) {
				alias = (String)this.parameters.get(key);
			} else if (collator.compare(key, stringTable[136]) == 0) {
				groupName = (String)this.parameters.get(key);
			}

		}

		if ((alias == null) || (groupName == null)) {
			return usageMessage();
		}
		try
		{
			this.keyGroupAdmin = this.context.getKeyGroupAdmin();

			this.keyGroupAdmin.removeAliasFromGroup(alias, groupName);
			this.keyGroupAdmin.saveKeyGroupDataStore();

			message = this.messages.getMessage(stringTable[280]);
			try
			{
				if (this.auditLog.isOn(stringTable[52], stringTable[18]))
				{
					KeyAuditEvent event = new KeyAuditEvent(this, oldProtection, new AuditAttribute(oldProtection), new AuditSource(stringTable[11]), new AuditOutcome(true));

					this.auditLog.record(event);
				}
			} catch (KeyManagerException ex) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[228], ex);
			}
		}
		catch (Exception ex) {
			String excMsg = ex.getMessage();
			if (excMsg != null)
				message = this.messages.getMessage(stringTable[279]) + " " + excMsg;
			else {
				message = this.messages.getMessage(stringTable[279]);
			}
			try
			{
				if (this.auditLog.isOn(stringTable[52], stringTable[22]))
				{
					KeyAuditEvent event = new KeyAuditEvent(this, oldProtection, new AuditAttribute(oldProtection), new AuditSource(stringTable[11]), new AuditOutcome(false));

					if (excMsg != null) {
						event.addDetail(excMsg);
					}
					this.auditLog.record(event);
				}
			} catch (KeyManagerException auditEx) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[278], auditEx);
			}

		}

		return message;
	}

	/**
	 * Takes the reply from server.stop, then calls EKMServer.halt and raises the stop flag, so run
	 * exits the JVM after sending that reply. The exit command also calls this before its own
	 * shutdown steps.
	 */
	private String haltServer()
	{
		String message = "";

		message = server.stop();
		EKMServer.halt();

		// Under stopLock, so run's end-of-pass check sees both writes together.
		synchronized (stopLock) {
			this.sessionState = 0;
			stopRequested = 1;
		}

		return message;
	}

	/**
	 * While running, reports host and port from the config. A stopped server gets one message and
	 * state -1 another; any other state leaves the reply empty. A config lookup failure is traced
	 * and also gives an empty reply.
	 */
	private String getServerStatus()
	{
		String message = "";

		StringBuffer buf = new StringBuffer();
		try {
			if (server.getState() == EKMServer.STATE_RUNNING) {
				String commHost = (String)this.config.get(stringTable[137]);
				String commPort = (String)this.config.get(stringTable[143]);

				buf.append(this.messages.getMessage(stringTable[141]));
				buf.append(" ");

				buf.append(this.messages.getMessage(stringTable[139]));
				// The host is trimmed; the port is not.
				buf.append(" " + commHost.trim());
				buf.append(stringTable[98]);

				buf.append(this.messages.getMessage(stringTable[144]));
				buf.append(" " + commPort);
			} else if (server.getState() == EKMServer.STATE_STOPPED) {
				buf.append(this.messages.getMessage(stringTable[142]));
			} else if (server.getState() == -1) {
				buf.append(this.messages.getMessage(stringTable[140]));
			}

			message = buf.toString();
		} catch (KeyManagerException ex) {
			this.debugLog.trace(stringTable[4], logSource, stringTable[138], ex);
		}

		return message;
	}

	/**
	 * Returns the same text as getServerStatus.
	 */
	private String showStatus()
	{
		String message = stringTable[275];

		message = getServerStatus();
		return message;
	}

	/**
	 * Returns the config value for Key. If that is null, it retries with the key cut to what
	 * follows the first match of the search literal. Lookup exceptions on either try are
	 * swallowed, so null means the value was not found or the lookup failed.
	 */
	private String getConfigValue(String Key)
	{
		String value = null;
		try {
			value = (String)this.config.get(Key);
		}
		catch (KeyManagerException kmfEx)
		{
		}

		if (value == null) {
			try {
				value = (String)this.config.get(Key.substring(Key.indexOf("") + 1));
			}
			catch (KeyManagerException kmfEx)
			{
			}

		}

		return value;
	}

	/**
	 * Throws the stringTable[337] message when at least one of lowerLimit and upperLimit, and at
	 * least one of lengthIncr and tolerance, equal stringTable[338], ignoring case. Null arguments
	 * never match. Example: lowerLimit and tolerance both matching throws; lowerLimit alone does
	 * not. The two checks test the same pair of conditions in opposite order.
	 */
	private void validateNotSensitive(String lowerLimit, String upperLimit, String lengthIncr, String tolerance)
			throws KeyManagerException
	{
		if (((lowerLimit != null) && (lowerLimit.equalsIgnoreCase(stringTable[338]))) || ((upperLimit != null) && 
				(upperLimit.equalsIgnoreCase(stringTable[338])))) {
			if (((lengthIncr != null) && 
					(lengthIncr.equalsIgnoreCase(stringTable[338]))) || ((tolerance != null) && 
							(tolerance.equalsIgnoreCase(stringTable[338])))) {
				throw new KeyManagerException(this.messages.getMessage(stringTable[337]));
			}
		}
		if (((lengthIncr != null) && (lengthIncr.equalsIgnoreCase(stringTable[338]))) || ((tolerance != null) && 
				(tolerance.equalsIgnoreCase(stringTable[338])))) {
			if (((lowerLimit != null) && 
					(lowerLimit.equalsIgnoreCase(stringTable[338]))) || ((upperLimit != null) && 
							(upperLimit.equalsIgnoreCase(stringTable[338])))) {
				throw new KeyManagerException(this.messages.getMessage(stringTable[337]));
			}
		}
	}

	/**
	 * Moves a named entry between storage locations through the admin service. stringTable[115]
	 * names the entry, stringTable[19] or stringTable[10] picks the source, and stringTable[23] or
	 * stringTable[9] picks destination code 10 or 11; all three are required. The audit event type
	 * follows the source: key-store events for KEY_STORE, group events for KEY_GROUPS.
	 */
	private String updateEntry()
	{
		String message = "";

		Set entries = this.parameters.keySet();
		String name = null;
		int location = -1;
		String source = null;
		int newLocation = -1;
		String destination = null;

		Iterator iterator = entries.iterator();
		while (iterator.hasNext()) {
			String key = (String)iterator.next();
			if (collator.compare(key, stringTable[115]) == 0) {
				name = (String)this.parameters.get(key);
			} else if (collator.compare(key, stringTable[19]) == 0) {
				location = AdminService.KEY_STORE;
				source = stringTable[17];
			}
			else if (collator.compare(key, stringTable[10]) == 0) {
				location = AdminService.KEY_GROUPS;
				source = stringTable[24];
			} else if (collator.compare(key, stringTable[23]) == 0) {
				newLocation = 10;
				destination = stringTable[16];
			} else if (collator.compare(key, stringTable[9]) == 0) {
				newLocation = 11;
				destination = stringTable[7];
			}

		}

		if ((name == null) || (location == -1) || (newLocation == -1)) {
			return usageMessage();
		}
		try
		{
			// Arguments go in the order source, destination, name.
			server.getAdmin().moveEntry(location, newLocation, name);

			message = this.messages.getMessage(stringTable[120]);

			try
			{
				// Only KEY_STORE and KEY_GROUPS can be set as the source above, so exactly one of
				// the two audit branches applies.
				if (location == AdminService.KEY_STORE) {
					if (this.auditLog.isOn(stringTable[75], stringTable[18]))
					{
						KeyStoreAuditEvent event = new KeyStoreAuditEvent(this, destination, source, logSource, true);

						event.addDetail(stringTable[322] + name);

						this.auditLog.record(event);
					}
				}
				else {
					if ((location == AdminService.KEY_GROUPS) && 
							(this.auditLog.isOn(stringTable[121], stringTable[18])))
					{
						GroupAuditEvent event = new GroupAuditEvent(this, destination, source, new AuditSource(stringTable[11]), new AuditOutcome(true));

						event.addDetail(stringTable[322] + name);

						this.auditLog.record(event);
					}
				}
			} catch (KeyManagerException ex) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[321], ex);
			}
		} catch (KeyManagerException ex) {
			this.debugLog.trace(stringTable[4], logSource, stringTable[321], ex);

			String excMsg = ex.getLocalizedMessage();
			if (excMsg != null)
				message = this.messages.getMessage(stringTable[323]) + " " + excMsg;
			else {
				message = this.messages.getMessage(stringTable[323]);
			}
			try
			{
				if (location == AdminService.KEY_STORE) {
					if (this.auditLog.isOn(stringTable[75], stringTable[22]))
					{
						KeyStoreAuditEvent event = new KeyStoreAuditEvent(this, destination, source, logSource, false);

						event.addDetail(stringTable[322] + name);

						this.auditLog.record(event);
					}
				}
				else {
					if ((location == AdminService.KEY_GROUPS) && 
							(this.auditLog.isOn(stringTable[121], stringTable[22])))
					{
						GroupAuditEvent event = new GroupAuditEvent(this, destination, source, new AuditSource(stringTable[11]), new AuditOutcome(false));

						event.addDetail(stringTable[322] + name);

						this.auditLog.record(event);
					}
				}
			} catch (KeyManagerException auditEx) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[321], auditEx);
			}

		}

		return message;
	}

	/**
	 * Deletes the named entry from the key store or the key groups, whichever flag is given; name
	 * and location are both required. It replies with stringTable[120] or with the
	 * stringTable[116] error, and audits by location as updateEntry does.
	 */
	private String deleteEntry()
	{
		String message = " ";
		Set entries = this.parameters.keySet();
		String name = null;
		int location = -1;

		Iterator iterator = entries.iterator();
		while (iterator.hasNext()) {
			String key = (String)iterator.next();
			if (collator.compare(key, stringTable[115]) == 0) {
				name = (String)this.parameters.get(key);
			} else if (collator.compare(key, stringTable[19]) == 0) {
				location = AdminService.KEY_STORE;
			}
			else if (collator.compare(key, stringTable[10]) == 0) {
				location = AdminService.KEY_GROUPS;
			}

		}

		if ((name == null) || (location == -1)) {
			return usageMessage();
		}
		try
		{
			server.getAdmin().deleteEntry(location, name);

			message = this.messages.getMessage(stringTable[120]);

			try
			{
				if (location == AdminService.KEY_STORE) {
					if (this.auditLog.isOn(stringTable[75], stringTable[18]))
					{
						KeyStoreAuditEvent event = new KeyStoreAuditEvent(this, stringTable[119], stringTable[17], logSource, true);

						event.addDetail(stringTable[118] + name);

						this.auditLog.record(event);
					}
				}
				else {
					if ((location == AdminService.KEY_GROUPS) && 
							(this.auditLog.isOn(stringTable[121], stringTable[18])))
					{
						GroupAuditEvent event = new GroupAuditEvent(this, stringTable[119], stringTable[24], new AuditSource(stringTable[11]), new AuditOutcome(true));

						event.addDetail(stringTable[118] + name);

						this.auditLog.record(event);
					}
				}
			} catch (KeyManagerException ex) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[117], ex);
			}
		} catch (KeyManagerException ex) {
			this.debugLog.trace(stringTable[4], logSource, stringTable[117], ex);

			String excMsg = ex.getLocalizedMessage();
			if (excMsg != null)
				message = this.messages.getMessage(stringTable[116]) + " " + excMsg;
			else {
				message = this.messages.getMessage(stringTable[116]);
			}
			try
			{
				if (location == AdminService.KEY_STORE) {
					if (this.auditLog.isOn(stringTable[75], stringTable[22]))
					{
						KeyStoreAuditEvent event = new KeyStoreAuditEvent(this, stringTable[119], stringTable[17], logSource, false);

						event.addDetail(stringTable[118] + name);

						this.auditLog.record(event);
					}
				}
				else {
					if ((location == AdminService.KEY_GROUPS) && 
							(this.auditLog.isOn(stringTable[121], stringTable[22])))
					{
						GroupAuditEvent event = new GroupAuditEvent(this, stringTable[119], stringTable[24], new AuditSource(stringTable[11]), new AuditOutcome(false));

						event.addDetail(stringTable[118] + name);

						this.auditLog.record(event);
					}
				}
			} catch (KeyManagerException auditEx) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[117], auditEx);
			}

		}

		return message;
	}

	/**
	 * Lists every admin setting as key and value, one per line, in the map's iteration order, and
	 * records a success audit event. There is no failure branch, so an unchecked exception from
	 * getSettings reaches run and becomes usage text.
	 */
	private String listSettings()
	{
		Map settings = server.getAdmin().getSettings();

		Set entries = settings.keySet();
		Object value = null;
		Object key = null;

		StringBuffer buf = new StringBuffer();
		Iterator iterator = entries.iterator();
		while (iterator.hasNext()) {
			key = iterator.next();
			value = settings.get(key);
			buf.append(key + "" + value + "\n");
		}

		try
		{
			if (this.auditLog.isOn(stringTable[75], stringTable[18]))
			{
				GroupAuditEvent event = new GroupAuditEvent(this, stringTable[125], logSource, true);

				this.auditLog.record(event);
			}
		} catch (KeyManagerException ex) {
			this.debugLog.trace(stringTable[4], logSource, stringTable[150], ex);
		}

		return buf.toString();
	}

	/**
	 * Describes one DKI entry when stringTable[3] gives an alias, otherwise every entry. Either
	 * stringTable[77] or stringTable[71] asks for complete output with certificate chains. The
	 * single-entry form always starts with the keystore type and provider lines.
	 */
	private String showKeyInfo()
	{
		String message = "";
		Set entries = this.parameters.keySet();
		String name = null;
		boolean complete = false;
		Iterator iterator = entries.iterator();
		while (iterator.hasNext()) {
			String key = (String)iterator.next();
			if (collator.compare(key, stringTable[3]) == 0) {
				name = (String)this.parameters.get(key);
			} else if ((collator.compare(key, stringTable[77]) == 0) || 
					(collator.compare(key, stringTable[71]) == 0))
				complete = true;
		}
		if (name != null) {
			message = describeEntry(name, complete, true);
			try
			{
				if (this.auditLog.isOn(stringTable[75], stringTable[18]))
				{
					KeyStoreAuditEvent event = new KeyStoreAuditEvent(this, stringTable[78], stringTable[242] + name, logSource, true);

					this.auditLog.record(event);
				}
			} catch (KeyManagerException ex) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[70], ex);
			}

		}
		else
		{
			message = describeAllEntries(complete);
			try
			{
				if (this.auditLog.isOn(stringTable[75], stringTable[18]))
				{
					KeyStoreAuditEvent event = new KeyStoreAuditEvent(this, stringTable[78], stringTable[241], logSource, true);

					this.auditLog.record(event);
				}
			} catch (KeyManagerException ex) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[70], ex);
			}
		}

		return message;
	}

	/**
	 * Lists the aliases of the group named by stringTable[136], or all group names when none is
	 * given, one per line after a header. A failing lookup returns the stringTable[46] message. A
	 * null enumeration returns just the header and records no audit event.
	 */
	private String listGroups()
	{
		String message = "";

		Set entries = this.parameters.keySet();
		String groupToList = null;

		StringBuffer output = new StringBuffer();
		this.keyGroupManager = this.context.getKeyGroupManager();
		Iterator iterator = entries.iterator();
		while (iterator.hasNext()) {
			String next = (String)iterator.next();
			if (collator.compare(next, stringTable[136]) == 0) {
				groupToList = (String)this.parameters.get(next);
			}
		}
		if (groupToList != null)
		{
			Enumeration list = null;
			try {
				list = this.keyGroupManager.aliases(groupToList);
			} catch (Exception ex) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[130], ex);

				return this.messages.getMessage(stringTable[46]);
			}
			output.append(stringTable[133] + groupToList);
			output.append(lineSeparator);

			if (list == null) {
				return output.toString();
			}

			while (list.hasMoreElements()) {
				String currentKey = (String)list.nextElement();
				output.append(stringTable[131] + currentKey);
				output.append(lineSeparator);
			}

			message = output.toString();
			try
			{
				if (this.auditLog.isOn(stringTable[75], stringTable[18]))
				{
					KeyStoreAuditEvent event = new KeyStoreAuditEvent(this, stringTable[78], stringTable[129] + groupToList, logSource, true);

					this.auditLog.record(event);
				}
			} catch (KeyManagerException ex) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[70], ex);
			}

		}
		else
		{
			Enumeration list = null;
			try {
				list = this.keyGroupManager.groups();
			} catch (Exception ex) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[130], ex);

				return this.messages.getMessage(stringTable[46]);
			}
			output.append(stringTable[135]);
			output.append(lineSeparator);

			if (list == null) {
				return output.toString();
			}

			while (list.hasMoreElements()) {
				String currentKey = (String)list.nextElement();
				output.append(stringTable[134] + currentKey);
				output.append(lineSeparator);
			}

			message = output.toString();
			try
			{
				if (this.auditLog.isOn(stringTable[75], stringTable[18]))
				{
					KeyStoreAuditEvent event = new KeyStoreAuditEvent(this, stringTable[78], stringTable[132], logSource, true);

					this.auditLog.record(event);
				}
			} catch (KeyManagerException ex) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[70], ex);
			}
		}

		return message;
	}

	/**
	 * Builds the full listing: a count line with the DKI cache size, then describeEntry for each
	 * alias, skipping empty results. Only the first alias gets the keystore type and provider
	 * header. The count includes aliases whose text came out empty, and the order follows the
	 * Hashtable's enumeration.
	 */
	private String describeAllEntries(boolean complete)
	{
		String message = "";
		this.keyGroupManager = this.context.getKeyGroupManager();
		Hashtable ht = new Hashtable();
		try {
			ht = this.keyGroupManager.getDkiCache();
		} catch (Exception ex) {
			this.debugLog.trace(stringTable[4], logSource, stringTable[47], ex);

			return this.messages.getMessage(stringTable[46]);
		}
		Enumeration entries = ht.keys();
		if (this.keyStore == null) {
			this.keyStore = this.context.getKeyStore();
		}
		if (this.keyStore == null) {
			message = this.messages.getMessage(stringTable[48]);
		}
		else {
			int size = ht.size();
			StringBuffer output = new StringBuffer();
			output.append(this.messages.getMessage(stringTable[45]) + 
					size);
			output.append(lineSeparator);

			boolean firstTry = true;
			String alias = null;
			while (entries.hasMoreElements()) {
				alias = (String)entries.nextElement();
				String entry;
				if (firstTry == true) {
					entry = describeEntry(alias, complete, true);
					firstTry = false;
				}
				else {
					entry = describeEntry(alias, complete, false);
				}
				if (entry.length() <= 0)
					continue;
				output.append(entry);
				output.append(lineSeparator);
			}

			message = output.toString();
		}

		return message;
	}

	/**
	 * Resolves alias to a keystore alias through the DKI cache, then describes that keystore
	 * entry. Certificate entries, and key entries when complete is false, are shown through their
	 * certificate, while key entries with complete get the whole chain. An unknown alias gives a
	 * not-found sentence, and a KeyStoreException gives the stringTable[90] message.
	 */
	private String describeEntry(String alias, boolean complete, boolean isFullDescription)
	{
		StringBuffer entry = new StringBuffer();

		this.keyGroupManager = this.context.getKeyGroupManager();
		Hashtable ht = new Hashtable();
		try {
			ht = this.keyGroupManager.getDkiCache();
		} catch (Exception ex) {
			this.debugLog.trace(stringTable[4], logSource, stringTable[47], ex);

			return this.messages.getMessage(stringTable[46]);
		}

		// The cache maps the displayed alias to the keystore alias, which is why tmpEntry, not
		// alias, is used for every keystore call below.
		String tmpEntry = (String)ht.get(alias);
		if (tmpEntry == null) {
			entry.append(this.messages.getMessage(stringTable[102]) + alias + " " + 
					this.messages.getMessage(stringTable[69]));
			return entry.toString();
		}
		if (this.keyStore == null) {
			this.keyStore = this.context.getKeyStore();
		}

		if (ht.isEmpty()) {
			entry.append(this.messages.getMessage(stringTable[48]));
		}
		else {
			X509Certificate cert = null;
			// The keystore type and provider lines come before the entry text.
			if (isFullDescription) {
				entry.append(this.messages.getMessage(stringTable[271]) + this.keyStore.getType());
				entry.append(lineSeparator);
				entry.append(this.messages.getMessage(stringTable[274]) + this.keyStore.getProvider().getName());
				entry.append(lineSeparator);
			}
			try {
				if (this.keyStore.containsAlias(tmpEntry))
				{
					// True for an entry that is not a certificate entry when it is either not a
					// key entry or complete output is wanted. A key entry without complete falls
					// to the else branch, where getCertificate returns the first certificate of
					// its chain.
					if ((!this.keyStore.isCertificateEntry(tmpEntry)) && ((!this.keyStore.isKeyEntry(tmpEntry)) || (complete)))
					{
						// For a secret-key entry, getCertificateChain returns null, so nothing is
						// appended.
						if ((this.keyStore.isKeyEntry(tmpEntry)) && (complete))
						{
							Certificate[] certArray = null;
							try {
								certArray = this.keyStore.getCertificateChain(tmpEntry);
							}
							catch (KeyStoreException kex) {
								this.debugLog.trace(stringTable[4], logSource, stringTable[96], kex);
							}

							if (certArray != null) {
								entry.append(describeCertificate(ht, this.keyStore, alias, (X509Certificate)certArray[0], complete));

								// Element 0 is described by describeCertificate; each later
								// element adds subject, issuer, serial number, validity and
								// signature algorithm.
								for (int i = 1; i < certArray.length; i++) {
									String subjectName = ((X509Certificate)certArray[i]).getSubjectX500Principal().getName();
									String issuerName = ((X509Certificate)certArray[i]).getIssuerX500Principal().getName();

									// Holds the certificate's signature value, printed in hex by
									// toHex; it is not a digest of the certificate.
									byte[] fingerprint = ((X509Certificate)certArray[i]).getSignature();

									entry.append("\n" + this.messages.getMessage(stringTable[99]) + subjectName);
									entry.append(stringTable[273] + 
											this.messages.getMessage(stringTable[91]) + 
											issuerName);
									entry.append("\n" + 
											this.messages.getMessage(stringTable[105]) + 
											((X509Certificate)certArray[i]).getSerialNumber().toString());
									entry.append("\n" + 
											this.messages.getMessage(stringTable[94]) + 
											((X509Certificate)certArray[i]).getNotBefore().toString() + " " + 
											this.messages.getMessage(stringTable[97]) + 
											((X509Certificate)certArray[i]).getNotAfter().toString());
									entry.append("\n" + 
											this.messages.getMessage(stringTable[87]) + 
											((X509Certificate)certArray[i]).getSigAlgName() + 
											stringTable[101] + 
											toHex(fingerprint));
								}

							}

						}

					}
					else
					{
						// For a secret-key entry, getCertificate returns null, so only a trace
						// line is written.
						try
						{
							cert = (X509Certificate)this.keyStore.getCertificate(tmpEntry);
						} catch (KeyStoreException kex) {
							this.debugLog.trace(stringTable[4], logSource, stringTable[96], kex);
						}
						if (cert != null) {
							entry.append(describeCertificate(ht, this.keyStore, alias, cert, complete));
						}
						else {
							this.debugLog.trace(stringTable[4], logSource, stringTable[96], 
									stringTable[272] + 
									alias);
						}
					}
				}
				else
				{
					entry.append(this.messages.getMessage(stringTable[102]) + alias + " " + this.messages.getMessage(stringTable[69]));
				}
			}
			catch (KeyStoreException ex) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[96], ex);

				String exMsg = ex.getLocalizedMessage();
				if (exMsg != null)
					entry.append(this.messages.getMessage(stringTable[90]) + " " + exMsg);
				else {
					entry.append(this.messages.getMessage(stringTable[90]));
				}

			}

		}

		return entry.toString();
	}

	/**
	 * Returns null when alias is not in the cache. Otherwise it reads creation date, signature
	 * algorithm, signature hex and entry type. Without complete it formats one summary line plus
	 * an algorithm line; with complete, a labelled block with subject, issuer, serial, the chosen
	 * label, validity and signature.
	 */
	private String describeCertificate(Hashtable ht, KeyStore km, String alias, X509Certificate cert, boolean complete)
	{
		String message = null;

		String tmpEntry = (String)ht.get(alias);
		if (tmpEntry == null) {
			return message;
		}
		String s_kmfAlias = stringTable[92];
		String[] splitValue = splitEscaped(tmpEntry);
		// Only five-field cache records can switch the label to stringTable[104], based on their
		// third field; all others keep stringTable[92].
		if (splitValue.length == 5) {
			if (splitValue[2].compareToIgnoreCase("") == 0) {
				s_kmfAlias = stringTable[92];
			} else if (splitValue[2].compareToIgnoreCase("") == 0) {
				s_kmfAlias = stringTable[104];
			}
		}
		String s_creationDate;
		try
		{
			// Any failure, including a null date, falls back to stringTable[88].
			s_creationDate = km.getCreationDate(tmpEntry).toString();
		} catch (Exception ex) {
			s_creationDate = stringTable[88];
		}

		String s_algor = cert.getSigAlgName();
		String s_outcome = toHex(cert.getSignature());
		StringBuffer buf = new StringBuffer();

		String s_type = getEntryType(km, tmpEntry);
		// The short form joins alias, creation date and type with stringTable[98] on one line, and
		// puts algorithm and signature hex on the next.
		if (!complete) {
			buf.append("\n" + alias + stringTable[98] + s_creationDate + stringTable[98] + s_type);

			buf.append("\n" + 
					this.messages.getMessage(stringTable[87]) + s_algor + 
					stringTable[101] + s_outcome);

			message = buf.toString();
		}
		else {
			String s_subjectName = cert.getSubjectX500Principal().getName();
			String s_issuerName = cert.getIssuerX500Principal().getName();

			buf.append(stringTable[287] + this.messages.getMessage(stringTable[285]) + alias);
			buf.append("\n" + this.messages.getMessage(stringTable[289]) + s_creationDate);
			buf.append("\n" + this.messages.getMessage(stringTable[288]) + s_type);
			buf.append("\n" + this.messages.getMessage(stringTable[99]) + s_subjectName);
			buf.append("\n" + this.messages.getMessage(stringTable[91]) + 
					s_issuerName);
			buf.append("\n" + this.messages.getMessage(stringTable[105]) + 
					cert.getSerialNumber().toString());
			buf.append(stringTable[286] + 
					s_kmfAlias);
			buf.append("\n" + 
					this.messages.getMessage(stringTable[94]) + 
					cert.getNotBefore().toString() + 
					" " + this.messages.getMessage(stringTable[97]) + 
					cert.getNotAfter().toString());
			buf.append("\n" + this.messages.getMessage(stringTable[87]) + 
					s_algor + stringTable[101] + 
					s_outcome);

			return buf.toString();
		}

		return message;
	}

	/**
	 * Returns stringTable[146] for certificate entries and stringTable[145] for key entries.
	 * Anything else, or a KeyStoreException, returns an empty string.
	 */
	private String getEntryType(KeyStore keyStore, String key)
	{
		String message = "";

		try
		{
			if (keyStore.isCertificateEntry(key)) {
				message = stringTable[146];
			} else {
				if (!keyStore.isKeyEntry(key)) {
					return "";
				}

				message = stringTable[145];
			}
		} catch (KeyStoreException ex) {
			return "";
		}
		return message;
	}

	/**
	 * Each byte is printed with Integer.toHexString of its unsigned value, without zero padding:
	 * 0x0A gives "a" and 0xFF gives "ff". bytes[0] is read before the loop, so an empty array
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private String toHex(byte[] bytes)
	{
		StringBuffer buf = new StringBuffer();
		buf.append(Integer.toHexString(bytes[0] & 0xFF));
		for (int i = 1; i < bytes.length; i++) {
			buf.append("" + Integer.toHexString(bytes[i] & 0xFF));
		}
		return buf.toString();
	}

	/**
	 * Prints the prompt while a PasswordMasker thread masks typing, then reads one line from the
	 * shared reader. It returns that line, or null on end of stream or IOException.
	 */
	private String promptPassword()
	{
		PasswordMasker echo = new PasswordMasker(this);

		echo.start();
		echo.setMasking(true);

		System.out.print(stringTable[0]);

		String password = null;
		if (this.inputReader == null) this.inputReader = new BufferedReader(new InputStreamReader(System.in));
		try {
			password = this.inputReader.readLine();
		}
		catch (IOException ex)
		{
		}

		// Masking is switched off and the thread told to finish; the empty loop after this
		// busy-waits until that thread has ended before the password is returned.
		echo.setMasking(false);
		echo.setFinished(true);

		while (echo.isAlive());
		return password;
	}

	/**
	 * Renames an alias through the admin service, taking the current name from stringTable[83] and
	 * the new one from stringTable[276]. Success gives an empty reply; a KeyManagerException's
	 * message is returned as is.
	 */
	private String updateAlias()
	{
		String message = "";
		Set entries = this.parameters.keySet();
		String alias = null;
		String newAlias = null;

		Iterator iterator = entries.iterator();
		while (iterator.hasNext()) {
			String key = (String)iterator.next();
			if (collator.compare(key, stringTable[83]) == 0)
				alias = (String)this.parameters.get(key);
			else if (collator.compare(key, stringTable[276]) == 0) {
				newAlias = (String)this.parameters.get(key);
			}

		}

		if ((alias == null) || (newAlias == null)) {
			return usageMessage();
		}
		try
		{
			server.getAdmin().updateAlias(alias, newAlias);
		} catch (KeyManagerException ex) {
			message = ex.getMessage();
		}

		return message;
	}

	/**
	 * Unwraps a key from a file into the keystore: stringTable[3] names the private-key entry, and
	 * the stringTable[1] value is the file passed to importSecretKey. Any other parameter key
	 * returns usage text at once. Errors return the exception message followed by stringTable[2].
	 * importSecretKey's own returned message, such as its duplicate-label notice, is not passed
	 * on.
	 */
	private String changeAlias()
	{
		String message = "";

		Set entries = this.parameters.keySet();
		String alias = null;
		String label = null;

		Iterator iterator = entries.iterator();
		while (iterator.hasNext()) {
			String key = (String)iterator.next();
			if (collator.compare(key, stringTable[3]) == 0)
				alias = (String)this.parameters.get(key);
			else if (collator.compare(key, stringTable[1]) == 0) {
				label = (String)this.parameters.get(key);
			}
			else {
				return usageMessage();
			}
		}
		if ((alias == null) || (label == null)) {
			return usageMessage();
		}
		try {
			if (this.context == null) {
				message = this.messages.getMessage(stringTable[6]);

				return message;
			}

			// getPrivateKey returns null instead of throwing, so a missing key surfaces only when
			// unwrapping fails.
			PrivateKey entry = getPrivateKey(alias);

			importSecretKey(entry, label);
		} catch (Exception ex) {
			this.debugLog.trace(stringTable[4], logSource, stringTable[5], ex);
			if (ex.getMessage() != null) {
				message = ex.getMessage();
			}

			message = message + " " + this.messages.getMessage(stringTable[2]);
		}
		return message;
	}

	/**
	 * Exports a secret key to a file, wrapped under a certificate's public key. stringTable[262],
	 * stringTable[3] and stringTable[1] are all required, and any other key returns usage text.
	 * The stringTable[262] value serves both as the secret key's keystore alias and as the label
	 * written into the file, while the stringTable[1] value becomes the output file name,
	 * following writeKeyFile's parameter order.
	 */
	private String importKeyFile()
	{
		String message = "";

		Set entries = this.parameters.keySet();
		String keyFileName = null;
		String label = null;
		String publicKeyAlias = null;

		Iterator iterator = entries.iterator();
		while (iterator.hasNext()) {
			String key = (String)iterator.next();
			if (collator.compare(key, stringTable[262]) == 0)
				keyFileName = (String)this.parameters.get(key);
			else if (collator.compare(key, stringTable[3]) == 0)
				publicKeyAlias = (String)this.parameters.get(key);
			else if (collator.compare(key, stringTable[1]) == 0) {
				label = (String)this.parameters.get(key);
			}
			else {
				return usageMessage();
			}
		}
		if ((keyFileName == null) || (publicKeyAlias == null) || (label == null)) {
			return usageMessage();
		}
		try
		{
			if (this.context == null) {
				message = this.messages.getMessage(stringTable[6]);

				return message;
			}

			PublicKey publicKey = null;
			// Resolved before the secret key, so a bad certificate alias fails before the
			// secret-key lookup.
			publicKey = getPublicKey(publicKeyAlias);

			SecretKey secretKey = getSecretKey(keyFileName);

			writeKeyFile(secretKey, keyFileName, publicKey, label);
		}
		catch (Exception ex) {
			this.debugLog.trace(stringTable[4], logSource, stringTable[263], ex);
			if (ex.getMessage() != null) {
				message = ex.getLocalizedMessage();
			}

			message = message + " " + this.messages.getMessage(stringTable[2]);
		}
		return message;
	}

	/**
	 * Looks up alias with the context password and returns the public key from the first
	 * certificate of the entry's chain. A missing entry, or one that is not a private-key entry,
	 * throws; every exception is traced and rethrown.
	 */
	private PublicKey getPublicKey(String alias)
			throws Exception
	{
		PublicKey pubKey = null;
		try {
			EKMKeyStoreInfoFW keystore = EKMKeyStoreInfoFW.getInstance(this.context);

			Object entry = keystore.getEntry(alias, this.context.getPassword());
			if ((entry == null) || (!(entry instanceof EKMPrivateKey))) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[56], stringTable[55] + 
						alias);

				throw new Exception(stringTable[55] + 
						alias);
			}
			if ((entry instanceof EKMPrivateKey)) {
				pubKey = ((EKMPrivateKey)entry).getCertChain()[0].getPublicKey();
			}
			return pubKey;
		}
		catch (Exception ex) {
			this.debugLog.trace(stringTable[4], logSource, stringTable[56], ex);

			throw ex;
		}
	}

	/**
	 * Returns the secret key stored under alias. A missing entry and a non-secret entry throw with
	 * different messages, and all exceptions are traced and rethrown.
	 */
	private SecretKey getSecretKey(String alias)
			throws Exception
	{
		SecretKey s_key = null;
		try {
			EKMKeyStoreInfoFW keystore = EKMKeyStoreInfoFW.getInstance(this.context);

			Object entry = null;

			entry = keystore.getEntry(alias, this.context.getPassword());

			if (entry == null) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[28], stringTable[27] + 
						alias);

				throw new Exception(stringTable[26] + 
						alias);
			}
			if (!(entry instanceof EKMSecretKey)) {
				throw new Exception(stringTable[25] + 
						alias + stringTable[29]);
			}

			s_key = (SecretKey)((EKMSecretKey)entry).getKey();

			return s_key;
		}
		catch (Exception ex) {
			this.debugLog.trace(stringTable[4], logSource, stringTable[28], ex);

			throw ex; 
		}
	}

	/**
	 * Works like getPublicKey but returns the private key itself. Every failure is traced and
	 * swallowed, and null is returned.
	 */
	private PrivateKey getPrivateKey(String alias)
	{
		PrivateKey privateKey = null;
		try {
			EKMKeyStoreInfoFW keystore = EKMKeyStoreInfoFW.getInstance(this.context);

			Object entry = keystore.getEntry(alias, this.context.getPassword());
			if ((entry == null) || (!(entry instanceof EKMPrivateKey))) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[282], stringTable[281] + 
						alias);

				throw new Exception(stringTable[283] + 
						alias);
			}
			if ((entry instanceof EKMPrivateKey)) {
				privateKey = (PrivateKey)((EKMPrivateKey)entry).getKey();
			}
		}
		catch (Exception ex)
		{
			this.debugLog.trace(stringTable[4], logSource, stringTable[282], ex);
		}

		return privateKey;
	}

	/**
	 * Wraps s_key for pubKey and writes a DER stream to fileName holding three values in order:
	 * label and key algorithm as GeneralStrings, then the wrapped key as an OctetString.
	 * importSecretKey reads them back in that order, so the two methods must change together.
	 */
	public void writeKeyFile(SecretKey s_key, String label, PublicKey pubKey, String fileName)
			throws Exception
	{
		try
		{
			ProviderCryptoHelper helper = new ProviderCryptoHelper(this.context);

			PublicKey[] publicKey = { pubKey };
			// Given a one-element key array, only element 0 of the result is written.
			byte[][] wrappedKey = helper.wrapKey(publicKey, s_key);

			DerOutputStream out = new DerOutputStream();
			out.putGeneralString(label);
			out.putGeneralString(s_key.getAlgorithm());
			out.putOctetString(wrappedKey[0]);

			FileOutputStream fos = new FileOutputStream(fileName);
			out.writeTo(fos);
			fos.close();
		}
		catch (Exception ex) {
			this.debugLog.trace(stringTable[4], logSource, stringTable[284], ex);

			throw ex; 
		}
	}

	/**
	 * Reads a file written by writeKeyFile, unwraps its key with privateKey and stores it as a new
	 * secret-key entry under the file's label. An empty file throws, and an existing entry with
	 * that label returns a message and changes nothing. Unwrap and store failures are traced and
	 * rethrown; success returns an empty string.
	 */
	public String importSecretKey(PrivateKey privateKey, String fileName) throws Exception
	{
		String message = "";

		FileInputStream fin = new FileInputStream(fileName);
		// The byte count from available() sizes the buffer, which is then passed to a single read
		// call.
		int fileLen = fin.available();
		if (fileLen == 0)
		{
			message = fileName + stringTable[268] + this.messages.getMessage(stringTable[266]);

			fin.close();
			throw new Exception(fileName + stringTable[264]);
		}

		byte[] fileData = new byte[fileLen];
		fin.read(fileData);
		fin.close();

		// Reads label, algorithm and wrapped key in the order writeKeyFile wrote them.
		DerInputStream in = new DerInputStream(fileData);
		String s_label = in.getGeneralString();
		String s_algorithm = in.getGeneralString();
		byte[] wrappedKey = in.getOctetString();

		SecretKey s_key = null;
		try {
			ProviderCryptoHelper helper = new ProviderCryptoHelper(this.context);

			s_key = helper.unwrapKey(wrappedKey, privateKey, s_algorithm);
		} catch (Exception ex) {
			this.debugLog.trace(stringTable[4], logSource, stringTable[270], ex);

			String errMsg = this.messages.getMessage(stringTable[269]);

			throw ex; 
		}
		try
		{
			Hashtable atts = new Hashtable();
			EKMSecretKey entry = new EKMSecretKey(s_key, s_label, atts);

			EKMKeyStoreInfoFW keystore = EKMKeyStoreInfoFW.getInstance(this.context);

			// Checks for the label before setEntry, so an existing entry is never overwritten
			// here.
			if (keystore.containsEntry(s_label)) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[270], stringTable[267] + s_label);

				message = this.messages.getMessage(stringTable[265]) + " " + 
						s_label;

				return message;
			}
			keystore.setEntry(entry, this.context.getPassword());
		}
		catch (Exception ex)
		{
			this.debugLog.trace(stringTable[4], logSource, stringTable[270], ex);

			throw ex; 
		}

		return message;
	}

	/**
	 * Adds a new entry to the admin service. The name under stringTable[83] must be exactly 12
	 * characters and contain no space; otherwise the reply is an error line followed by the usage
	 * text. Up to three optional parameters are copied into the configuration map under other
	 * keys, skipping null values. Example: an 11-character name fails the first check, and a
	 * 12-character name with a space inside fails the second.
	 */
	private String setKeyStoreConfig()
	{
		String message = "";
		Set entries = this.parameters.keySet();
		String name = null;
		HashMap configuration = new HashMap();

		Iterator iterator = entries.iterator();
		while (iterator.hasNext()) {
			String key = (String)iterator.next();
			if (collator.compare(key, stringTable[83]) == 0) {
				name = (String)this.parameters.get(key);
				// A bare flag leaves a null value, which returns the usage text.
				if (name == null) {
					return usageMessage();
				}
				if (name.toCharArray().length != 12) {
					StringBuffer buf = new StringBuffer();
					buf.append(this.messages.getMessage(stringTable[328]) + " ");
					buf.append(lineSeparator);
					buf.append(usageMessage());
					return buf.toString();
				}
				if (name.indexOf(' ') != -1) {
					StringBuffer buf = new StringBuffer();
					buf.append(this.messages.getMessage(stringTable[326]) + " ");
					buf.append(lineSeparator);
					buf.append(usageMessage());
					return buf.toString();
				}
			} else if (collator.compare(key, stringTable[109]) == 0) {
				// The input key stringTable[109] is stored under the config key stringTable[107];
				// the other two pairs are renamed the same way.
				String value = (String)this.parameters.get(key);
				if (value != null)
					configuration.put(stringTable[107], value);
			} else if (collator.compare(key, stringTable[114]) == 0) {
				String value = (String)this.parameters.get(key);
				if (value != null)
					configuration.put(stringTable[112], value);
			} else if (collator.compare(key, stringTable[110]) == 0) {
				String value = (String)this.parameters.get(key);
				if (value != null)
					configuration.put(stringTable[108], value);
			}
		}
		if (name == null) {
			return usageMessage();
		}
		try
		{
			server.getAdmin().addEntry(name, configuration);

			message = this.messages.getMessage(stringTable[80]) + " " + name + " " + 
					this.messages.getMessage(stringTable[329]);

			if (this.auditLog.isOn(stringTable[75], stringTable[18]))
			{
				KeyStoreAuditEvent event = new KeyStoreAuditEvent(this, stringTable[327], name, logSource, true);

				this.auditLog.record(event);
			}
		} catch (KeyManagerException ex) {
			this.debugLog.trace(stringTable[4], logSource, stringTable[325], ex);

			String excMsg = ex.getLocalizedMessage();
			if (excMsg != null)
				message = this.messages.getMessage(stringTable[324]) + " " + excMsg;
			else {
				message = this.messages.getMessage(stringTable[324]);
			}
			try
			{
				if (this.auditLog.isOn(stringTable[75], stringTable[22]))
				{
					KeyStoreAuditEvent event = new KeyStoreAuditEvent(this, stringTable[327], name, logSource, false);

					if (excMsg != null) {
						event.addDetail(excMsg);
					}
					this.auditLog.record(event);
				}
			} catch (KeyManagerException auditEx) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[325], auditEx);
			}

		}

		return message;
	}

	/**
	 * Without stringTable[83], lists the whole drive table after a count line, using the complete
	 * flag for each row. With a group, lists that group's entries, always in full form, or the
	 * stringTable[123] line when it has none. Errors reply with the stringTable[124] message plus
	 * the exception text and are audited as failures.
	 */
	private String listKeys()
	{
		String message = "";
		String groupToList = null;
		boolean complete = false;
		Set entries = this.parameters.keySet();
		Iterator iterator = entries.iterator();
		while (iterator.hasNext()) {
			String next = (String)iterator.next();
			if (collator.compare(next, stringTable[83]) == 0) {
				groupToList = (String)this.parameters.get(next);
			} else if ((collator.compare(next, stringTable[77]) == 0) || 
					(collator.compare(next, stringTable[71]) == 0))
				complete = true;
		}
		if (groupToList == null) {
			StringBuffer output = new StringBuffer();
			try {
				List table = server.getAdmin().listDriveTable();

				output.append(this.messages.getMessage(stringTable[127]) + 
						" " + table.size());
				output.append(lineSeparator);

				Iterator i = table.iterator();
				while (i.hasNext()) {
					DriveTableEntry driveTableEntry = (DriveTableEntry)i.next();
					output.append(driveTableEntry.toEntryString(complete));
					output.append(lineSeparator);
				}

				if (this.auditLog.isOn(stringTable[75], stringTable[18]))
				{
					KeyStoreAuditEvent event = new KeyStoreAuditEvent(this, stringTable[125], stringTable[17], logSource, true);

					this.auditLog.record(event);
				}

				message = output.toString();
			}
			catch (KeyManagerException ex) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[126], ex);

				String excMsg = ex.getLocalizedMessage();
				if (excMsg != null)
					message = this.messages.getMessage(stringTable[124]) + " " + excMsg;
				else {
					message = this.messages.getMessage(stringTable[124]);
				}
				try
				{
					if (this.auditLog.isOn(stringTable[75], stringTable[22]))
					{
						KeyStoreAuditEvent event = new KeyStoreAuditEvent(this, stringTable[125], stringTable[17], logSource, false);

						if (excMsg != null) {
							event.addDetail(excMsg);
						}
						this.auditLog.record(event);
					}
				} catch (KeyManagerException auditEx) {
					this.debugLog.trace(stringTable[4], logSource, stringTable[126], auditEx);
				}

			}

		}
		else
		{
			StringBuffer output = new StringBuffer();
			try {
				List table = server.getAdmin().listEntries(groupToList, null);

				if (table.size() == 0) {
					output.append(this.messages.getMessage(stringTable[123]));
					output.append(lineSeparator);
				}
				else {
					Iterator i = table.iterator();
					while (i.hasNext()) {
						DriveTableEntry driveTableEntry = (DriveTableEntry)i.next();
						output.append(driveTableEntry.toEntryString(true));
						output.append(lineSeparator);
					}

				}

				if (this.auditLog.isOn(stringTable[75], stringTable[18]))
				{
					KeyStoreAuditEvent event = new KeyStoreAuditEvent(this, stringTable[125], groupToList, logSource, true);

					this.auditLog.record(event);
				}

				message = output.toString();
			}
			catch (KeyManagerException ex) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[126], ex);

				String excMsg = ex.getLocalizedMessage();
				if (excMsg != null)
					message = this.messages.getMessage(stringTable[124]) + " " + excMsg;
				else {
					message = this.messages.getMessage(stringTable[124]);
				}
				try
				{
					if (this.auditLog.isOn(stringTable[75], stringTable[22]))
					{
						KeyStoreAuditEvent event = new KeyStoreAuditEvent(this, stringTable[125], groupToList, logSource, false);

						if (excMsg != null) {
							event.addDetail(excMsg);
						}
						this.auditLog.record(event);
					}
				} catch (KeyManagerException auditEx) {
					this.debugLog.trace(stringTable[4], logSource, stringTable[126], auditEx);
				}

			}

		}

		return message;
	}

	/**
	 * Updates an existing entry named by stringTable[83] with up to three configuration values.
	 * Unlike setKeyStoreConfig, flags with null values are copied into the map too, and the name's
	 * length is not checked. Success replies with an empty string; failures reply with
	 * stringTable[113] and the exception text.
	 */
	private String updateConfig()
	{
		String message = "";

		Set entries = this.parameters.keySet();
		String name = null;
		HashMap configuration = new HashMap();

		Iterator iterator = entries.iterator();
		while (iterator.hasNext()) {
			String key = (String)iterator.next();
			if (collator.compare(key, stringTable[83]) == 0) {
				name = (String)this.parameters.get(key);
			} else if (collator.compare(key, stringTable[109]) == 0) {
				String value = (String)this.parameters.get(key);
				configuration.put(stringTable[107], value);
			} else if (collator.compare(key, stringTable[114]) == 0) {
				String value = (String)this.parameters.get(key);
				configuration.put(stringTable[112], value);
			} else if (collator.compare(key, stringTable[110]) == 0) {
				String value = (String)this.parameters.get(key);
				configuration.put(stringTable[108], value);
			}
		}
		if (name == null) {
			message = usageMessage();
		}
		else {
			try
			{
				server.getAdmin().updateEntry(name, configuration);

				if (this.auditLog.isOn(stringTable[75], stringTable[18]))
				{
					KeyStoreAuditEvent event = new KeyStoreAuditEvent(this, stringTable[111], name, logSource, true);

					this.auditLog.record(event);
				}
			}
			catch (KeyManagerException ex)
			{
				this.debugLog.trace(stringTable[4], logSource, stringTable[106], ex);

				String excMsg = ex.getLocalizedMessage();
				if (excMsg != null)
					message = this.messages.getMessage(stringTable[113]) + " " + excMsg;
				else {
					message = this.messages.getMessage(stringTable[113]);
				}
				try
				{
					if (this.auditLog.isOn(stringTable[75], stringTable[22]))
					{
						KeyStoreAuditEvent event = new KeyStoreAuditEvent(this, stringTable[111], name, logSource, false);

						this.auditLog.record(event);
					}
				} catch (KeyManagerException auditEx) {
					this.debugLog.trace(stringTable[4], logSource, stringTable[106], auditEx);
				}
			}
		}

		return message;
	}

	/**
	 * Shared reply for missing or invalid arguments and unknown command ids.
	 */
	private String usageMessage()
	{
		String message = "";

		message = this.messages.getMessage(stringTable[128]);

		return message;
	}

	/**
	 * Prefixes the manifest version with stringTable[122]; when no version is found, the reply is
	 * the prefix alone.
	 */
	private String getVersion()
	{
		String response = "";
		try {
			String version = getProductVersion();
			response = stringTable[122] + version;
		}
		catch (Exception e)
		{
		}

		return response;
	}

	/**
	 * Lists DKI entries filtered by kind. stringTable[73] selects private and secret keys,
	 * stringTable[76] secret keys and stringTable[67] certificates; with none of them, every kind
	 * is shown. stringTable[3] limits the output to one alias, and the complete flags add
	 * certificate chains. Entries that do not match the filter are left out of the full listing,
	 * while the header count still covers the whole cache.
	 */
	private String listDkiEntries()
	{
		Set entries = this.parameters.keySet();
		String entry = null;
		boolean complete = false;
		boolean showPrivKeys = false;
		boolean showSecKeys = false;
		boolean showCerts = false;
		String message = " ";

		Iterator iterator = entries.iterator();
		while (iterator.hasNext()) {
			String next = (String)iterator.next();
			// stringTable[73] switches on both key kinds, so it covers everything stringTable[76]
			// does.
			if (collator.compare(next, stringTable[73]) == 0) {
				showPrivKeys = true;
				showSecKeys = true;
			} else if (collator.compare(next, stringTable[76]) == 0) {
				showSecKeys = true;
			} else if (collator.compare(next, stringTable[67]) == 0) {
				showCerts = true;
			} else if (collator.compare(next, stringTable[3]) == 0) {
				entry = (String)this.parameters.get(next);
			} else if ((collator.compare(next, stringTable[77]) == 0) || 
					(collator.compare(next, stringTable[71]) == 0))
				complete = true;
		}
		this.debugLog.trace(stringTable[4], logSource, stringTable[47], stringTable[79] + 
				entry);

		// No kind flag means all kinds, so a call without filters lists everything.
		if ((showPrivKeys == false) && (showCerts == false) && (showSecKeys == false)) {
			showPrivKeys = true;
			showSecKeys = true;
			showCerts = true;
		}
		this.keyGroupManager = this.context.getKeyGroupManager();
		Hashtable ht = new Hashtable();
		try {
			ht = this.keyGroupManager.getDkiCache();
		} catch (Exception ex) {
			this.debugLog.trace(stringTable[4], logSource, stringTable[47], ex);

			return this.messages.getMessage(stringTable[46]);
		}
		Enumeration aliases = ht.keys();
		if (this.keyStore == null) {
			this.keyStore = this.context.getKeyStore();
		}

		if (entry != null) {
			message = describeEntryDetails(ht, entry, complete, showPrivKeys, showSecKeys, showCerts);
			// A null here means the alias exists but did not match the filter. The not-found
			// prefix follows the first selected kind, in the order private, secret, certificate.
			if (message == null) {
				String alias = null;
				if (showPrivKeys) {
					alias = stringTable[68];
				}

				else if (showSecKeys) {
					alias = stringTable[72];
				}

				else if (showCerts) {
					alias = stringTable[64];
				}

				message = alias + entry + " " + this.messages.getMessage(stringTable[69]);
			}

			this.debugLog.trace(stringTable[4], logSource, stringTable[47], stringTable[74] + 
					message);

			try
			{
				if (this.auditLog.isOn(stringTable[75], stringTable[18]))
				{
					KeyStoreAuditEvent event = new KeyStoreAuditEvent(this, stringTable[78], stringTable[65] + entry, logSource, true);

					this.auditLog.record(event);
				}
			} catch (KeyManagerException ex) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[47], ex);
			}
		}
		else {
			if (ht == null) {
				message = this.messages.getMessage(stringTable[48]);
			}
			else {
				int size = ht.size();
				StringBuffer output = new StringBuffer();
				output.append(this.messages.getMessage(stringTable[45]) + 
						size);
				output.append(lineSeparator);

				while (aliases.hasMoreElements()) {
					String alias = (String)aliases.nextElement();
					String details = describeEntryDetails(ht, alias, complete, showPrivKeys, showSecKeys, showCerts);
					if (details == null)
						continue;
					output.append(details);
					output.append(lineSeparator);
				}

				message = output.toString();
			}
			try
			{
				if (this.auditLog.isOn(stringTable[75], stringTable[18]))
				{
					KeyStoreAuditEvent event = new KeyStoreAuditEvent(this, stringTable[78], stringTable[66], logSource, true);

					this.auditLog.record(event);
				}
			} catch (KeyManagerException ex) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[70], ex);
			}
		}

		return message;
	}

	/**
	 * Describes one cached alias if its keystore entry matches the selected kinds, and returns
	 * null when it does not. Certificate entries go to describeEntry, and secret keys get a
	 * one-line summary. Private keys get a certificate summary, or a fallback line, or with
	 * complete the chain. An unknown or absent alias gives a not-found sentence, and a
	 * KeyStoreException gives the stringTable[90] message.
	 */
	private String describeEntryDetails(Hashtable ht, String alias, boolean complete, boolean showPrivKeys, boolean showSecretKeys, boolean showCerts)
	{
		String message = null;
		this.debugLog.entry(stringTable[4], logSource, stringTable[100]);
		try {
			String s_kmfAlias = stringTable[92];
			String tmpEntry = (String)ht.get(alias);

			this.debugLog.trace(stringTable[4], logSource, stringTable[100], stringTable[93] + 
					alias);
			this.debugLog.trace(stringTable[4], logSource, stringTable[100], stringTable[103] + 
					tmpEntry);

			if (tmpEntry == null) {
				return this.messages.getMessage(stringTable[102]) + alias + " " + this.messages.getMessage(stringTable[69]);
			}

			// Five-field records pick their label from the third field, the same rule
			// describeCertificate uses.
			String[] splitValue = splitEscaped(tmpEntry);
			if (splitValue.length == 5) {
				if (splitValue[2].compareToIgnoreCase("") == 0) {
					s_kmfAlias = stringTable[92];
				} else if (splitValue[2].compareToIgnoreCase("") == 0) {
					s_kmfAlias = stringTable[104];
				}
			}

			if (!this.keyStore.containsAlias(tmpEntry)) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[100], alias + stringTable[95]);

				return this.messages.getMessage(stringTable[102]) + alias + " " + this.messages.getMessage(stringTable[69]);
			}

			StringBuffer buf = new StringBuffer();

			// A certificate entry with showCerts false falls through and, not being a key entry,
			// returns null at the next check.
			if ((this.keyStore.isCertificateEntry(tmpEntry)) && (showCerts)) {
				buf.append(describeEntry(alias, complete, false));
				return buf.toString();
			}
			// Non-key entries that reach this point, and requests that select neither key kind,
			// return null here.
			if ((!this.keyStore.isKeyEntry(tmpEntry)) || ((!showPrivKeys) && (!showSecretKeys))) {
				return message;
			}

			Key key = null;
			try {
				// Uses the static password set during initialize. If that never happened, the
				// resulting NullPointerException is caught here too, key stays null and the entry
				// is skipped.
				key = this.keyStore.getKey(tmpEntry, password.toCharArray());
			}
			catch (Exception ex) {
				this.debugLog.trace(stringTable[4], logSource, stringTable[100], ex);
			}

			// A null key fails both instanceof tests, so an unreadable entry returns null.
			if (((key instanceof PrivateKey)) && (showPrivKeys)) {
				X509Certificate cert = null;
				// Without complete, the certificate summary is preferred; the line with algorithm
				// and label is built only when the entry has no certificate.
				if (!complete)
				{
					try {
						cert = (X509Certificate)this.keyStore.getCertificate(tmpEntry);
					}
					catch (KeyStoreException kex) {
						this.debugLog.trace(stringTable[4], logSource, stringTable[100], kex);
					}

					if (cert != null) {
						buf.append(describeCertificate(ht, this.keyStore, alias, cert, complete));

						return buf.toString();
					}
					String s_creationDate;
					try {
						s_creationDate = this.keyStore.getCreationDate(tmpEntry).toString();
					}
					catch (Exception ex) {
						s_creationDate = stringTable[88];
					}

					String s_algor = key.getAlgorithm();

					String s_type = getEntryType(this.keyStore, tmpEntry);

					// Fields are joined with stringTable[98], and the label chosen from the cache
					// record follows stringTable[86].
					buf.append(lineSeparator + alias + stringTable[98] + s_creationDate + stringTable[98] + 
							s_type + stringTable[98] + s_algor + 
							stringTable[86] + s_kmfAlias);

					return buf.toString();
				}
				// With complete, the chain is printed as in describeEntry but with lineSeparator
				// between fields; a missing chain returns null.
				Certificate[] certArray = null;
				try {
					certArray = this.keyStore.getCertificateChain(tmpEntry);
				}
				catch (KeyStoreException kex) {
					this.debugLog.trace(stringTable[4], logSource, stringTable[96], kex);
				}

				if (certArray != null) {
					buf.append(describeCertificate(ht, this.keyStore, alias, (X509Certificate)certArray[0], complete));

					for (int i = 1; i < certArray.length; i++) {
						String subjectName = ((X509Certificate)certArray[i]).getSubjectX500Principal().getName();
						String issuerName = ((X509Certificate)certArray[i]).getIssuerX500Principal().getName();

						byte[] fingerprint = ((X509Certificate)certArray[i]).getSignature();

						buf.append(lineSeparator + this.messages.getMessage(stringTable[99]) + subjectName);
						buf.append(lineSeparator + 
								this.messages.getMessage(stringTable[91]) + 
								issuerName);
						buf.append(lineSeparator + 
								this.messages.getMessage(stringTable[105]) + 
								((X509Certificate)certArray[i]).getSerialNumber().toString());
						buf.append(lineSeparator + 
								this.messages.getMessage(stringTable[94]) + 
								((X509Certificate)certArray[i]).getNotBefore().toString() + " " + 
								this.messages.getMessage(stringTable[97]) + 
								((X509Certificate)certArray[i]).getNotAfter().toString());
						buf.append(lineSeparator + 
								this.messages.getMessage(stringTable[87]) + 
								((X509Certificate)certArray[i]).getSigAlgName() + 
								stringTable[101] + 
								toHex(fingerprint));
					}

					return buf.toString();
				}
				return message;
			}
			// Anything that is not a secret key, or a secret key when secret keys are not
			// selected, returns null.
			if ((!(key instanceof SecretKey)) || (!showSecretKeys)) {
				return message;
			}

			String s_creationDate;
			try {
				s_creationDate = this.keyStore.getCreationDate(tmpEntry).toString();
			}
			catch (Exception ex) {
				s_creationDate = stringTable[88];
			}

			String s_algor = key.getAlgorithm();

			String s_type = getEntryType(this.keyStore, tmpEntry);

			buf.append(lineSeparator + alias + stringTable[98] + s_creationDate + stringTable[98] + 
					s_type + stringTable[98] + s_algor + 
					stringTable[86] + s_kmfAlias);

			return buf.toString();
		} catch (KeyStoreException ex) {
			this.debugLog.trace(stringTable[4], logSource, stringTable[89], ex);

			String excMsg = ex.getLocalizedMessage();
			if (excMsg != null)
				return this.messages.getMessage(stringTable[90]) + " " + excMsg;
			return this.messages.getMessage(stringTable[90]);
		}
	}

	/**
	 * Rebuilds the parameter map from one command line. The first whitespace-delimited word
	 * chooses the command id, and the remaining tokens pair up as name then value. A name followed
	 * by a non-word character or by the end of input is stored with a null value as a flag.
	 * Example: "w -a x -f" maps a to x and f to null. Any tokenizer exception resets the command
	 * to -1.
	 */
	private void parseCommand(String input)
	{
		this.parameters = new HashMap();
		if ((input == null) || (input.equals(""))) {
			this.command = -1;
			return;
		}
		// Input of only whitespace makes nextToken throw NoSuchElementException here, outside the
		// try, and run reports it as usage text.
		this.command = mapCommand(new StringTokenizer(input).nextToken());
		try
		{
			StringReader reader = new StringReader(input);
			StreamTokenizer sTokenizer = new StreamTokenizer(reader);
			// After resetSyntax, every character is ordinary. Word characters become ? A-Z a-z . ,
			// _ : / 160-255 and the digits; 0-32 is whitespace, and both quote marks delimit
			// strings, so a quoted value may contain spaces. Any other character, such as '-', '='
			// or '@', becomes a single-character token whose sval is null, so it acts as a
			// separator.
			sTokenizer.resetSyntax();
			sTokenizer.wordChars(63, 63);
			sTokenizer.wordChars(65, 90);
			sTokenizer.wordChars(97, 122);
			sTokenizer.wordChars(46, 46);
			sTokenizer.wordChars(44, 44);
			sTokenizer.wordChars(95, 95);
			sTokenizer.wordChars(58, 58);
			sTokenizer.wordChars(47, 47);
			sTokenizer.wordChars(160, 255);
			sTokenizer.wordChars(48, 57);
			sTokenizer.whitespaceChars(0, 32);
			sTokenizer.quoteChar(34);
			sTokenizer.quoteChar(39);

			// Consumes the command word. If that word starts with a character outside the word
			// set, only that character is consumed, and the rest is read as the first parameter
			// name.
			sTokenizer.nextToken();
			String parameterIndicator = null;
			String parameterValue = null;

			while (sTokenizer.ttype != StreamTokenizer.TT_EOF) {
				sTokenizer.nextToken();

				// StreamTokenizer clears sval for ordinary characters and at end of input, which
				// closes a pending name as a flag.
				if (sTokenizer.sval == null)
				{
					if (parameterIndicator != null) {
						this.parameters.put(parameterIndicator, parameterValue);
						parameterIndicator = null;
						parameterValue = null;
					}
				}
				else if (parameterIndicator == null) {
					// A word or quoted string with nothing pending starts a new name.
					parameterIndicator = sTokenizer.sval;
				} else {
					// The next word or quoted string after a name becomes its value, even if it
					// looks like another name.
					parameterValue = sTokenizer.sval;
					this.parameters.put(parameterIndicator, parameterValue);
					parameterIndicator = null;
					parameterValue = null;
				}
			}
		}
		catch (Exception e) {
			this.command = -1;
			return;
		}
	}

	/**
	 * Returns the id whose aliases match the word under the collator, or 1000 when none does, and
	 * also stores the result in the command field. The chain is tested top to bottom, so a word
	 * listed under two ids gets the earlier one.
	 */
	private int mapCommand(String command)
	{
		int commandId = 1000;
		if ((collator.compare(command, stringTable[162]) == 0) || (
				(collator.compare(command, stringTable[204]) == 0))) {
			commandId = CMD_SET_KEYSTORE;
		} else if ((collator.compare(command, stringTable[173]) == 0) || (
				(collator.compare(command, stringTable[191]) == 0)))
		{
			commandId = CMD_LIST_KEYS;
		} else if ((collator.compare(command, stringTable[160]) == 0) || (
				(collator.compare(command, stringTable[155]) == 0)))
		{
			commandId = CMD_SHOW_KEY;
		} else if ((collator.compare(command, stringTable[198]) == 0) || (
				(collator.compare(command, stringTable[216]) == 0)))
		{
			commandId = CMD_LIST_SETTINGS;
		} else if ((collator.compare(command, stringTable[185]) == 0) || (
				(collator.compare(command, stringTable[152]) == 0)) || (
				(collator.compare(command, stringTable[195]) == 0)) || (
				(collator.compare(command, stringTable[213]) == 0)))
		{
			commandId = CMD_UPDATE_CONFIG;
		} else if ((collator.compare(command, stringTable[119]) == 0) || (
				(collator.compare(command, stringTable[182]) == 0)))
		{
			commandId = CMD_DELETE_ENTRY;
		} else if ((collator.compare(command, stringTable[178]) == 0) || (
				(collator.compare(command, stringTable[223]) == 0)))
		{
			commandId = CMD_SET_PROTECTION;
		} else if ((collator.compare(command, stringTable[166]) == 0) || (
				(collator.compare(command, stringTable[210]) == 0)))
		{
			commandId = CMD_UPDATE_ENTRY;
		} else if ((collator.compare(command, stringTable[175]) == 0) || (
				(collator.compare(command, stringTable[220]) == 0)) || (
				(collator.compare(command, stringTable[163]) == 0)) || (
				(collator.compare(command, stringTable[207]) == 0)) || (
				(collator.compare(command, stringTable[201]) == 0)) || (
				(collator.compare(command, stringTable[170]) == 0)) || (
				(collator.compare(command, stringTable[188]) == 0)) || (
				(collator.compare(command, stringTable[158]) == 0)))
		{
			commandId = CMD_DISABLE_ALIAS;
		} else if ((collator.compare(command, stringTable[161]) == 0) || (
				(collator.compare(command, stringTable[205]) == 0)) || (
				(collator.compare(command, stringTable[224]) == 0)) || (
				(collator.compare(command, stringTable[192]) == 0)))
		{
			// Id 9 has no case in run and no action in checkPermission.
			commandId = 9;
		} else if ((collator.compare(command, stringTable[186]) == 0) || (
				(collator.compare(command, stringTable[156]) == 0)) || (
				(collator.compare(command, stringTable[174]) == 0)) || (
				(collator.compare(command, stringTable[217]) == 0)))
		{
			commandId = CMD_MANAGE_GROUP;
		} else if ((collator.compare(command, stringTable[183]) == 0) || (
				(collator.compare(command, stringTable[153]) == 0)))
		{
			commandId = CMD_SHOW_STATUS;
		} else if ((collator.compare(command, stringTable[171]) == 0) || (
				(collator.compare(command, stringTable[214]) == 0)) || (
				(collator.compare(command, stringTable[211]) == 0)) || (
				(collator.compare(command, stringTable[179]) == 0)))
		{
			commandId = CMD_EXIT;
		} else if ((collator.compare(command, stringTable[196]) == 0) || (
				(collator.compare(command, stringTable[167]) == 0)) || (
				(collator.compare(command, stringTable[208]) == 0)) || (
				(collator.compare(command, stringTable[176]) == 0)))
		{
			commandId = CMD_CHECK_ACCESS;
		} else if ((collator.compare(command, stringTable[193]) == 0) || (
				(collator.compare(command, stringTable[164]) == 0)) || (
				(collator.compare(command, "") == 0)))
		{
			commandId = CMD_HELP;
		} else if ((collator.compare(command, stringTable[202]) == 0) || (
				(collator.compare(command, stringTable[221]) == 0)))
		{
			commandId = CMD_HALT_SERVER;
		} else if ((collator.compare(command, stringTable[189]) == 0) || (
				(collator.compare(command, stringTable[157]) == 0)))
		{
			commandId = CMD_SHOW_SERVICE_STATUS;
		} else if ((collator.compare(command, stringTable[199]) == 0) || (
				(collator.compare(command, stringTable[218]) == 0)))
		{
			commandId = CMD_SHOW_SERVER_STATE;
		} else if ((collator.compare(command, stringTable[212]) == 0) || (
				(collator.compare(command, stringTable[180]) == 0)))
		{
			commandId = CMD_SHOW_VERSION;
		} else if ((collator.compare(command, stringTable[89]) == 0) || (
				(collator.compare(command, stringTable[200]) == 0)))
		{
			commandId = CMD_LIST_DKI;
		} else if ((collator.compare(command, stringTable[169]) == 0) || (
				(collator.compare(command, stringTable[172]) == 0)))
		{
			commandId = CMD_REFRESH_KEYSTORE;
		} else if ((collator.compare(command, stringTable[215]) == 0) || (
				(collator.compare(command, stringTable[159]) == 0)))
		{
			commandId = CMD_LOGIN;
		} else if ((collator.compare(command, stringTable[203]) == 0) || (
				(collator.compare(command, stringTable[197]) == 0)))
		{
			commandId = CMD_CHANGE_PASSWORD;
		} else if ((collator.compare(command, stringTable[168]) == 0) || (
				(collator.compare(command, stringTable[184]) == 0)))
		{
			commandId = CMD_CREATE_GROUP;
		} else if ((collator.compare(command, stringTable[154]) == 0) || (
				(collator.compare(command, stringTable[194]) == 0)))
		{
			commandId = CMD_ADD_GROUP;
		} else if ((collator.compare(command, stringTable[165]) == 0) || (
				(collator.compare(command, stringTable[181]) == 0)))
		{
			commandId = CMD_ADD_KEY;
		} else if ((collator.compare(command, stringTable[151]) == 0) || (
				(collator.compare(command, stringTable[222]) == 0)))
		{
			commandId = CMD_ADD_ALIAS_TO_GROUP;
		} else if ((collator.compare(command, stringTable[190]) == 0) || (
				(collator.compare(command, stringTable[209]) == 0)))
		{
			commandId = CMD_DELETE_GROUP;
		} else if ((collator.compare(command, stringTable[177]) == 0) || (
				(collator.compare(command, stringTable[219]) == 0)))
		{
			commandId = CMD_REMOVE_ALIAS_FROM_GROUP;
		} else if ((collator.compare(command, stringTable[187]) == 0) || (
				(collator.compare(command, stringTable[206]) == 0)))
		{
			commandId = CMD_LIST_GROUPS;
		}

		this.command = commandId;
		return commandId;
	}

	/**
	 * Reads a main-manifest attribute from the jar that holds the class named by stringTable[320].
	 * That class's resource path, its name with dots as slashes plus stringTable[319], is resolved
	 * through its class loader or the system loader and opened as a jar URL. The value of the
	 * attribute matching stringTable[318] is returned. Any failure, including the class not coming
	 * from a jar so that the JarURLConnection cast fails, returns an empty string.
	 */
	public static String getProductVersion()
	{
		String versionString = "";
		try
		{
			// The conditional caches the loaded class in anchorClass, so later calls skip
			// Class.forName.
			ClassLoader classLoader = (anchorClass == null ? (anchorClass = loadClass(stringTable[320])) : anchorClass).getClassLoader();
			String resource = (anchorClass == null ? (anchorClass = loadClass(stringTable[320])) : anchorClass).getName()
					.replace('.', '/') + 
					stringTable[319];

			URL url = classLoader == null ? 
					ClassLoader.getSystemResource(resource) : 
						classLoader.getResource(resource);

			URLConnection urlconnection = url.openConnection();
			JarURLConnection jarurlconnection = (JarURLConnection)urlconnection;
			Manifest manifest = jarurlconnection.getManifest();
			Attributes attributes = manifest.getMainAttributes();
			Iterator iter = attributes.keySet().iterator();
			Attributes.Name key = null;
			String value = null;
			// Attributes.Name compares names ignoring case, so at most one key matches
			// stringTable[318].
			while (iter.hasNext())
			{
				key = (Attributes.Name)iter.next();
				value = attributes.getValue(key);
				if (key.toString().equalsIgnoreCase(stringTable[318])) {
					versionString = value;
				}
			}

			key = null;
			value = null;
		} catch (Exception localException) {
		}
		return versionString;
	}

	// Splits on ':' separators; a backslash before ':' escapes it and is removed.
	protected static String[] splitEscaped(String tmpEntry)
	{
		// Example: a:b\:c::d splits into a, b:c and d. The backslash is removed, the escaped ':'
		// stays inside its field, and the empty field between the doubled separators is dropped.
		// An empty input gives a zero-length array.
		Vector aliases = new Vector();

		int begin = 0;
		int current = 0;

		String al = tmpEntry;

		while (begin < al.length())
		{
			if (al.charAt(begin) == ':') {
				if ((begin > 0) &&
						(al.charAt(begin - 1) == '\\'))
				{
					// Deletes the backslash and does not advance begin. After the shift, begin
					// points just past the escaped ':', so that ':' stays in the current field.
					al = al.substring(0, begin - 1) + 
							al.substring(begin, al.length());
					continue;
				}
				// Skips empty fields, so a ':' at the start, at the end or doubled never produces
				// an empty string. Field positions shift as a result, which affects the five-field
				// checks in addKey and describeCertificate.
				if (current < begin)
					aliases.addElement(al.substring(current, begin));
				current = begin + 1;
			}
			begin++;
		}

		// Adds the trailing field after the last separator, if it is non-empty.
		if ((begin == al.length()) && (current < begin)) {
			aliases.addElement(al.substring(current, begin));
		}

		String[] projection = new String[aliases.size()];
		aliases.copyInto(projection);
		return projection;
	}

	/**
	 * Console and local modes print the reply to standard output. Other modes encode it with the
	 * platform default charset and send it framed by sendBytes with the given response code.
	 */
	public void sendMessage(String message, short responseCommand)
	{
		if ((EKMServer.runMode.equalsIgnoreCase(EKMServer.localMode)) || (EKMServer.runMode.equalsIgnoreCase(EKMServer.consoleMode)))
		{
			System.out.println(message);
		} else {
			byte[] oBytes = message.getBytes();
			sendBytes(oBytes, responseCommand);
		}
	}

	/**
	 * Frames bytes as a transport message: a header with type 1, tag 17 and the response code, a
	 * four-byte big-endian length, and the body. The message goes over the transport when there is
	 * one, otherwise to outputStream. I/O errors are printed and traced, not thrown.
	 */
	public void sendBytes(byte[] bytes, short responseCommand) {
		int BODY_LENGTH_HEADER_SIZE = 4;
		int messageType = 1;
		int sourceTag = 17;
		int messageLength = bytes.length;

		// Big-endian body length prefix.
		byte[] bodyLength = new byte[4];
		// Multiplication binds tighter than >>>, so byte x is (length >>> (3 - x) * 8) & 0xFF.
		// Example: length 300 (0x12C) gives 00 00 01 2C, the same prefix layout run strips from
		// incoming bodies.
		for (int x = 0; x < BODY_LENGTH_HEADER_SIZE; x++) {
			bodyLength[x] = (byte)(messageLength >>> (BODY_LENGTH_HEADER_SIZE - 1 - x) * 8 & 0xFF);
		}

		// Type and tag are the same for every reply; only the response code varies, and run passes
		// 1.
		MessageHeader header = new MessageHeader((byte)messageType, (short)sourceTag, responseCommand);
		TransportMessage message = new TransportMessage(header, bodyLength, bytes);
		try
		{
			if (this.transport != null)
			{
				this.transport.send(message);
			} else {
				// Writes the whole framed message and flushes, so the bytes leave the buffer
				// immediately.
				outputStream.write(message.getMessage());
				outputStream.flush();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();

			this.debugLog.trace(stringTable[4], logSource, stringTable[261], ioe);
		}
	}

	/**
	 * Turns a missing class into NoClassDefFoundError, which is an Error rather than an Exception.
	 */
	static Class loadClass(String className)
	{
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// First decoding step for the string constants.
	private static char[] scrambleChars(String s) {
		// Arrays of length 0, or of two or more characters, come back unchanged; a single
		// character is XORed with 0x4b. Example: a one-character input of value 0x61 comes back as
		// 0x2A. The array is a fresh copy from toCharArray, so changing it in place leaves the
		// literal untouched.
		char[] chr = s.toCharArray();
		if (chr.length == 0) return chr;
		int length;
		do {
			length = chr.length;
			if (length >= 2) {
				return chr;
			}
		} while (length == 0);
		chr[0] ^= 0x4b;
		return chr;
	}

	// Second decoding step: XOR with a five-value key cycle.
	private static String unscrambleString(char[] schr) {
		// XORs each character in place with a key picked by position modulo 5, cycling 80, 76, 32,
		// 106, 75. Example: position 7 uses key 32, so a character of value 0x41 becomes 0x61.
		for (int i = 0; i < schr.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 80;
				break;
			case 1:
				key = 76;
				break;
			case 2:
				key = 32;
				break;
			case 3:
				key = 106;
				break;
			default:
				key = 75;
				break;
			}
			schr[i] = ((char)(schr[i] ^ key));
		}
		// Interning returns the canonical String instance, so equal decoded entries share one
		// object.
		return new String(schr).intern();
	}
}

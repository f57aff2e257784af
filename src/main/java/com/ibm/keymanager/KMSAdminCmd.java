/*
 * Runs a command-line administration client that sends text commands over a TLS socket to a
 * key-manager server and prints each reply. main checks the arguments and builds one instance,
 * whose constructor loads configuration from the first argument and opens the socket. main then
 * feeds execute commands from the console, from a file, or from the remaining arguments joined
 * into one line. execute turns a command into a command code and a key/value map, may prompt for a
 * masked password and append it, sends the text behind a 4-byte big-endian length, and reads back
 * a 5-byte header, a 4-byte length and the body. Fixed texts come from a static string table
 * filled at class load, and one shared collator compares command words and keys.
 */
package com.ibm.keymanager;

import com.ibm.jsse2.IBMJSSEProvider2;
import com.ibm.keymanager.audit.Audit;
import com.ibm.keymanager.config.Config;
import com.ibm.keymanager.i18n.MessageCatalog;
import com.ibm.keymanager.keystore.KeyStoreLoader;
import com.ibm.keymanager.transport.MessageHeader;
import com.ibm.keymanager.transport.Transport;
import com.ibm.keymanager.transport.TransportMessage;
import com.ibm.keymanager.util.SecureAndSmudgePWs;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.security.Security;
import java.text.Collator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * One instance holds one server connection plus the parse state of the command being handled;
 * execute runs commands one after another on it, and each call replaces parsedParams and
 * commandCode.
 */
public class KMSAdminCmd 
{
    /**
     * Command-line arguments as given to the constructor; element 0 is used as the configuration
     * source in initialize, so it must be present.
     */
    private String[] arguments;  
    private KMSDebug debug; 
    private Config config; 
    private Audit audit;  
    private KeyStoreLoader keyStoreLoader;   
    /**
     * Static, yet assigned through this in connect; it is reset to null when the TLS setup or the
     * socket creation fails.
     */
    private static SSLContext sslContext;
    /**
     * Copy of main's arguments taken before trimming, read by getArgument to fetch the value that
     * follows a flag and to quote the untrimmed tokens in error text.
     */
    private static String[] originalArgs;
    /**
     * Command codes set by parseCommandCode; code 9 is assigned as a bare literal there, so no
     * constant stands for it.
     */
    static final int CODE_0 = 0;
    static final int CODE_1 = 1;
    static final int CODE_2 = 2;
    static final int CODE_3 = 3;
    static final int CODE_4 = 4;
    static final int CODE_5 = 5;
    static final int CODE_6 = 6;
    static final int CODE_7 = 7;
    static final int CODE_8 = 8;
    static final int CODE_10 = 10;
    static final int CODE_11 = 11;
    static final int CODE_12 = 12;
    static final int CODE_13 = 13;
    static final int CODE_14 = 14;
    static final int CODE_15 = 15;
    static final int CODE_16 = 16;
    static final int CODE_17 = 17;
    static final int CODE_18 = 18;
    static final int CODE_19 = 19;
    static final int CODE_20 = 20;
    static final int CODE_21 = 21;
    static final int CODE_22 = 22;
    /**
     * Set only by execute, once the shutdown command word gets the expected reply; the interactive
     * loop in main then exits with status 0.
     */
    private static boolean shutdownRequested = false;
    /**
     * Holds -1 when there is no command or parsing failed, 1000 for an unknown first word, and
     * otherwise one of the CODE_ values or 9.
     */
    private int commandCode; 
    /**
     * Maps each parameter key to the token after it, or to null when no value followed; rebuilt on
     * every parseArguments call.
     */
    private HashMap parsedParams = new HashMap();
    private static MessageCatalog messages;
    private MessageCatalog localMessages = MessageCatalog.getInstance(strings[176]);
    /**
     * Set in the last static block to PRIMARY strength, so command words and keys match even when
     * they differ only in case or accents.
     */
    private static final Collator collator;
    /**
     * Created lazily by readPassword, or supplied by main in interactive mode so command lines and
     * passwords come from the same buffered reader and neither reader takes input meant for the
     * other.
     */
    private BufferedReader stdinReader = null;
    /**
     * The socket streams opened by connect; sendMessage writes to outStream and execute reads
     * replies from inStream.
     */
    private OutputStream outStream;
    private InputStream inStream;
    private Transport transport = null;
    /**
     * Keeps the last password read for a missing pwPool value, after it has been appended to the
     * outgoing command.
     */
    private String secret = null;
    /**
     * Prompts shown by readPassword; filled by the first static block, which does not depend on
     * the string table.
     */
    private static final String defaultPrompt;
    private static final String passwordPrompt;
    private static final String confirmPrompt;

    /**
     * Both setup steps run here, so a new object is connected and ready for execute. Any failure
     * prints a catalog message and ends the process with status -1 rather than reaching the
     * caller.
     */
    public KMSAdminCmd (String[] args) throws KeyManagerException
    {
        arguments = args;
        try
        {
            // initialize must come first: connect reads the config and debug objects that it
            // creates.
            initialize();
            connect();
        }
        catch(Exception e)
        {
            // The cause is neither printed nor traced; only the generic message reaches the user.
            StringBuffer m = new StringBuffer();
            m.append(messages.getMessage(strings[169]));
            System.out.println(m.toString());
            System.exit(-1);
        }
    }
    
    /**
     * Loads the password helper, the configuration, tracing and audit from the path in
     * arguments[0], in that order, because tracing is set up from the loaded configuration.
     */
    private void initialize () throws KeyManagerException
    {
        try
        {    
            // A failure here only prints a message; startup goes on to the configuration step.
            SecureAndSmudgePWs.getInstance(arguments[0], false);
        }
        catch(Exception e)
        {
            System.out.println(messages.getMessage(strings[10]));
        }
        // The config object comes from a named instance, and init then loads its contents from the
        // first argument.
        config = Config.getInstance(strings[8]);
        try
        {
            // If loading fails the process exits with -1 after a message that includes the path
            // when one was given.
            config.init(arguments[0]);   
        }
        catch(Exception e)
        {
            // Picks between two messages: one that quotes the first argument and one without it.
            if(arguments != null && arguments.length > 0)
            {
                System.out.println(messages.getMessage(strings[6])+strings[5]+arguments[0]+" "+messages.getMessage(strings[9]));
            }
            else
            {
                System.out.println(messages.getMessage(strings[6])+strings[5]+messages.getMessage(strings[7]));            
            }
            System.exit(-1);
        }
        // Tracing is set up from the freshly loaded configuration, so debug is usable only after
        // this line; getConfigValue and connect rely on it.
        debug = KMSDebug.getInstance();
        debug.init(config);
        audit = Audit.getInstance();
    }

    /**
     * Looks a key up in the configuration and, when it is absent, tries once more with a substring
     * of the key. The outcome of that second lookup, a value or nothing, is traced; the result may
     * be null and callers handle that.
     */
    private Object getConfigValue
                            ( Config c, 
                              String key)
                              throws KeyManagerException
    {
        Object result = c.get(key);
        if (result == null)
        {
            // Only this fallback lookup is traced; a hit on the full key returns without a trace.
            result = c.get(key.substring(key.indexOf("")+1));
            if ( result == null )
            {
                debug.trace( strings[4], 
                             getClass().getName(), 
                             strings[175], 
                             key+strings[174] );
            }
            else
            {
                debug.trace( strings[4], 
                             getClass().getName(), 
                             strings[175], 
                             key+""+result );
            }
        }
        return result;
    }

    /**
     * Opens the TLS connection. It loads key and trust managers from the key store, reads port,
     * protocol and host from the configuration, builds an SSLContext from a named provider, and
     * keeps the socket's output and input streams for sendMessage and execute. Any failure in the
     * context or socket step is traced and rethrown as a KeyManagerException that keeps the
     * original cause.
     */
    public void connect() throws KeyManagerException
    {
        keyStoreLoader = KeyStoreLoader.getInstance(config, debug);
        // The key-store password is read without a null check; if it is missing, toCharArray
        // throws a NullPointerException, which the constructor catches before exiting.
        String storePassword = (String)
          config.get(strings[96]);
        // The manager arrays are passed to SSLContext.init as loaded; the null checks here only
        // decide whether to trace.
        KeyManager[] kms = keyStoreLoader.loadKeyManagers
            ( strings[101], 
              storePassword.toCharArray());
        if(kms != null)
        {
            debug.trace( strings[4], 
                         strings[98], 
                         strings[92], 
                         strings[106]);
        }
        debug.trace( strings[4], 
                     strings[98], 
                     strings[92], 
                     strings[104]);
        TrustManager[] tms = keyStoreLoader.loadTrustManagers
            ( strings[101] );
        if(tms != null)
        {
            debug.trace( strings[4], 
                         strings[98], 
                         strings[92], 
                         strings[97]);
        }
        // A port value is required: a missing value throws, and a non-numeric one throws with the
        // parser's message appended when there is one.
        String p = (String) getConfigValue(config,
                                           strings[91]);                                          
        int port = 443;
        if (p != null)
        {
            try
            {
                // For example, a configured value of "9443" gives port 9443, while "94x3" raises
                // NumberFormatException and leads to the exception below.
                port = (new Integer(p)).intValue();
            }
            catch(NumberFormatException e)
            { 
                debug.trace(strings[4], 
                            strings[2], 
                            strings[92], 
                            e );
                String msg = e.getMessage();
                if ( msg != null )
                {
                    throw new KeyManagerException( 
                                 messages.getMessage(strings[102])
                                 +" "
                                 +msg);
                }
                else 
                {
                    throw new KeyManagerException( 
                                 messages.getMessage(strings[102])); 
                }
            }
        }
        else 
        {
            throw new KeyManagerException(
                  messages.getMessage(strings[100]));
        }
        // The protocol and the host each fall back to a value from the string table when the
        // configuration has none.
        String proto = (String) getConfigValue(config, 
                                               strings[95]);                                          
        if ( proto == null )
        {
            proto = strings[94];
        }
        try
        {
            // The provider named here must be registered, which the last static block does with
            // Security.addProvider when the class loads.
            this.sslContext = SSLContext.getInstance(proto, 
                                                     strings[105]); 
            this.sslContext.init ( kms,
                                   tms,
                                   null );
            this.sslContext.init( kms,
                                  tms,
                                  null );
            // The factory comes from the context just set up, so the socket uses the loaded key
            // and trust managers.
            SSLSocketFactory factory = this.sslContext.getSocketFactory();        
            String host = (String) getConfigValue(config, 
                                                  strings[103]);                                          
            if(host == null)
            {
                host = strings[99];
            }
            // createSocket connects at once; a refused or unreachable host surfaces as an
            // IOException in the catch below.
            SSLSocket socket = (SSLSocket) factory.createSocket(
                                                   host, 
                                                   port );
            // Reads block for at most 90000 ms, that is 90 seconds; execute turns the resulting
            // SocketTimeoutException on the first reply read into a catalog message.
            socket.setSoTimeout(90000);
            outStream = socket.getOutputStream();
            inStream = socket.getInputStream();
        }
        catch (Exception e)
        {
            // Clearing the shared context here leaves no half-set-up context behind after a
            // failure.
            sslContext = null;
            debug.trace ( strings[4], 
                          strings[2], 
                          strings[93], 
                          e );   
            // The localized message, when present, becomes the exception text; initCause keeps the
            // original exception for tracing either way.
            String msg = e.getLocalizedMessage();
            if ( msg == null )
            {
                throw (KeyManagerException) 
                  new KeyManagerException().initCause(e);
            }
            else 
            {            
                throw (KeyManagerException) 
                  new KeyManagerException(msg).initCause(e);
            }
        }
    }

    /**
     * Runs before the string table below is allocated, so it must not touch strings; it calls only
     * the two static helper methods.
     */
    static 
    {
        passwordPrompt = unscramble(decodeChars(""));
        defaultPrompt = unscramble(decodeChars(""));
        confirmPrompt = unscramble(decodeChars(""));
    }

    /**
     * Reads one line from standard input while a PasswordMasker thread runs, then stops that
     * thread and waits for it to end before returning. The result is null on an I/O error or at
     * end of input.
     */
    private String readPassword(String prompt)
    {
        // The masker gets this object and is started before masking is enabled and before the
        // prompt is printed.
        PasswordMasker pwReader = new PasswordMasker(this);
        pwReader.start();
        pwReader.setMasking(true);
        System.out.print(prompt);
        String inputPassword = null;
        // Reuses main's reader when one is shared, so typed-ahead input is not split between two
        // readers on System.in.
        if ( stdinReader == null )
        {
            stdinReader = new BufferedReader( new InputStreamReader(System.in));
        }
        try
        {
            // An IOException is swallowed, leaving inputPassword null, and the masker is still
            // switched off below.
            inputPassword = stdinReader.readLine();
        }
        catch ( IOException e )
        {
        }
        // Masking is turned off before finished is set; the empty loop that follows then spins
        // until the thread ends, so the caller's next output does not mix with the masker's.
        pwReader.setMasking(false);
        pwReader.setFinished(true);
        while(pwReader.isAlive());
        return inputPassword;
    }

    /**
     * Builds the help text from catalog messages and fixed fragments of the string table, prints
     * it and also returns it. It depends on the static messages catalog, which is set when the
     * class loads.
     */
    public static String printHelp()
    {
        StringBuffer msg = new StringBuffer();
        msg.append(messages.getMessage(strings[71]));
        msg.append(strings[65] +
                   messages.getMessage(strings[36]) +
                   strings[53] +
                   messages.getMessage(strings[25]) +
                   strings[63] +
                   messages.getMessage(strings[25]) +
                   strings[57]);
        msg.append(strings[26] +
                   messages.getMessage(strings[66]) +
                   strings[81] +
                   messages.getMessage(strings[54]) +
                   strings[52] +
                   messages.getMessage(strings[54]) +
                   strings[48]);
        msg.append(strings[88] +
                   messages.getMessage(strings[25]) +
                   strings[57]);
        msg.append(strings[35] +
                   messages.getMessage(strings[25]) +
                   strings[76] +
                   messages.getMessage(strings[36]) +
                   strings[57]);
        msg.append(strings[45] + 
                   messages.getMessage(strings[86]) +
                   "");
        msg.append(strings[33] + 
                   messages.getMessage(strings[29]) +
                   strings[57]);
        msg.append(strings[69] + 
                   messages.getMessage(strings[66]) +
                   "");
        msg.append("\n"+
                   messages.getMessage(strings[58]) +
                   strings[28] +
                   messages.getMessage(strings[68]) +
                   strings[82] +
                   messages.getMessage(strings[68]) +
                   strings[56]);
        msg.append(strings[50] +
                   messages.getMessage(strings[25]) +
                   strings[76] +
                   messages.getMessage(strings[36]) +
                   strings[57]);
          msg.append(strings[90] +
                   messages.getMessage(strings[25]) +
                   strings[57]);
        msg.append(strings[38] +
                   messages.getMessage(strings[68]) +
                   strings[78]);
        msg.append(strings[47] +
                   messages.getMessage(strings[84]) +
                   "");
        msg.append(strings[59]);        
        msg.append("\n"+
                   messages.getMessage(strings[58]) +
                   strings[74]);        
        msg.append(strings[43] +
                   messages.getMessage(strings[84]) +
                   "");
        msg.append(strings[83] +
                   messages.getMessage(strings[54]) +
                   strings[55]);
        msg.append(strings[72] +
                   messages.getMessage(strings[25]) +
                   strings[57]);
        msg.append(strings[41]);
        msg.append(strings[39] +
                   messages.getMessage(strings[66]) +
                   strings[79]);                    
        msg.append(strings[27] +
                   messages.getMessage(strings[54]) +
                   strings[55]);
        msg.append(strings[67]);                    
        msg.append(strings[34]);                    
        msg.append("\n"+
                   messages.getMessage(strings[58]) +
                   strings[75]);            
        msg.append("\n"+
                   messages.getMessage(strings[24]));
        msg.append(strings[64] +
                   messages.getMessage(strings[66]) +
                   strings[61] +
                   messages.getMessage(strings[31]) + 
                   strings[46] +
                   messages.getMessage(strings[66]) +
                   "");
        msg.append("\n"+
                   messages.getMessage(strings[58]) +
                   strings[87]);            
        msg.append(strings[60] + 
                   messages.getMessage(strings[66]) +
                   strings[30] + 
                   messages.getMessage(strings[54]) +
                   strings[44] + 
                   messages.getMessage(strings[54]) +
                   strings[85]);
        msg.append("\n"+
                   messages.getMessage(strings[58]) +
                   strings[80]);            
        msg.append(strings[51]);    
        msg.append(strings[70]);    
        msg.append(strings[40]);    
        msg.append(strings[49]);
        msg.append(strings[89]);
        msg.append(strings[37] +
                   messages.getMessage(strings[77]) +
                   strings[73]);
        msg.append(strings[42] +
                   messages.getMessage(strings[62]));
        msg.append("\n"+
                   messages.getMessage(strings[32])); 
        // The same text is printed and returned, so a caller that also prints the result shows it
        // twice.
        System.out.println(msg.toString());
        return msg.toString();
    }

    /**
     * Maps the first word of a command to a command code, stores it in commandCode and returns it.
     * The branches are checked top to bottom and the first match wins; each word is compared with
     * the PRIMARY-strength collator, so case differences do not matter. Anything unmatched gives
     * 1000.
     */
    private int parseCommandCode(String target)
    {
        // Each branch accepts two or more spellings of the same command, all taken from the string
        // table.
        if(collator.compare(target,strings[148])==0 ||
           collator.compare(target,strings[123])==0)
        {
            commandCode = CODE_0;        
        }
        else if(collator.compare(target,strings[138])==0 ||
                collator.compare(target,strings[114])==0)
        {
            commandCode = CODE_1;
        }
        else if(collator.compare(target,strings[144])==0 ||
                collator.compare(target,strings[140])==0)
        {
            commandCode = CODE_2;
        }
        else if(collator.compare(target,strings[116])==0 ||
                collator.compare(target,strings[130])==0)
        {
            commandCode = CODE_3;
        }
        else if(collator.compare(target,strings[107])==0 ||
                collator.compare(target,strings[109])==0 ||
                collator.compare(target,strings[143])==0 ||
                collator.compare(target,strings[157])==0) 
        {
            commandCode = CODE_4;
        }
        else if(collator.compare(target,strings[133])==0 ||
                collator.compare(target,strings[129])==0)
        {
            commandCode = CODE_5;
        }
        else if(collator.compare(target,strings[162])==0 ||
                collator.compare(target,strings[120])==0)
        {
            commandCode = CODE_6;
        }
        else if(collator.compare(target,strings[153])==0 ||
                collator.compare(target,strings[126])==0)
        {
            commandCode = CODE_7;
        }
        else if(collator.compare(target,strings[160])==0 ||
                collator.compare(target,strings[117])==0 ||
                collator.compare(target,strings[150])==0 ||
                collator.compare(target,strings[147])==0 ||
                collator.compare(target,strings[122])==0 ||
                collator.compare(target,strings[136])==0 ||
                collator.compare(target,strings[112])==0 ||
                collator.compare(target,strings[145])==0 )
        {
            commandCode = CODE_8;
        }
        else if(collator.compare(target,strings[121])==0 ||
                collator.compare(target,strings[134])==0 ||
                collator.compare(target,strings[110])==0 ||
                collator.compare(target,strings[108])==0)
        {
            // Code 9 is set as a literal because no CODE_9 constant is declared.
            commandCode = 9;
        }
        else if(collator.compare(target,strings[141])==0 ||
                collator.compare(target,strings[155])==0 ||
                collator.compare(target,strings[131])==0 ||
                collator.compare(target,strings[163])==0)
        {
            commandCode = CODE_10;
        }
        else if(collator.compare(target,strings[139])==0 ||
                collator.compare(target,strings[154])==0)
        {
            commandCode = CODE_11;
        }
        else if(collator.compare(target,strings[11])==0 ||
                collator.compare(target,strings[125])==0 ||
                collator.compare(target,strings[18])==0 ||
                collator.compare(target,strings[115])==0)
        {
            commandCode = CODE_15;
        }
        else if(collator.compare(target,strings[149])==0 ||
                collator.compare(target,strings[152])==0 ||
                collator.compare(target,strings[128])==0 ||
                collator.compare(target,strings[142])==0)
        {
            commandCode = CODE_13;
        }
        else if(collator.compare(target,strings[119])==0 ||
                collator.compare(target,strings[113])==0 ||
                collator.compare(target,"")==0)
        {
            // This branch also compares the word with the literal "" as well as two help
            // spellings; execute handles those same two spellings before parsing.
            commandCode = CODE_14;
        }
        else if(collator.compare(target,strings[21])==0 ||
                collator.compare(target,strings[137])==0)
        {
            commandCode = CODE_12;
        }
        else if(collator.compare(target,strings[111])==0 ||
                collator.compare(target,strings[146])==0)
        {
            commandCode = CODE_16;
        }
        else if(collator.compare(target,strings[159])==0 ||
                collator.compare(target,strings[135])==0)
        {
            commandCode = CODE_17;
        }
        else if(collator.compare(target,strings[156])==0 ||
                collator.compare(target,strings[132])==0)
        {
            commandCode = CODE_18;
        }
        else if(collator.compare(target,strings[127])==0 ||
                collator.compare(target,strings[161])==0)
        {
            commandCode = CODE_19;
        }
        else if(collator.compare(target,strings[118])==0 ||
                collator.compare(target,strings[151])==0)
        {
            commandCode = CODE_20;
        }
        else if(collator.compare(target,strings[158])==0 ||
                collator.compare(target,strings[124])==0)
        {
            commandCode = CODE_21;
        }
        else
        {
            // 1000 marks an unknown command; the text is still sent to the server unchanged.
            commandCode = 1000;
        }
        return(commandCode);
    }
    
    /**
     * Splits a command line into the command code and a key/value map. The first
     * whitespace-separated word sets the code; the rest is read as alternating keys and values.
     * For example, input "cmd a 1 b" gives the map {a="1", b=null}, since b has nothing after it.
     * Any exception during tokenizing sets commandCode to -1.
     */
    private void parseArguments(String inputString)
    {
        // A fresh map is made on every call, so no parameters carry over from the previous
        // command.
        parsedParams = new HashMap();
        // -1 marks "no command"; for null or empty input the map stays empty.
        if(inputString == null || inputString.equals(""))
        {
            //No command from user
            commandCode = -1;
            return;
        } 
        // Only the first token is taken here; a line of nothing but whitespace would throw
        // NoSuchElementException, which execute rules out by returning early on trimmed-empty
        // input.
        StringTokenizer t = new StringTokenizer(inputString);
        String firstToken = t.nextToken();
        commandCode = parseCommandCode(firstToken);
        try
        {
            // A second tokenizer reads the whole line again, this time with quote handling, so
            // quoted values may contain spaces.
            StringReader myReader = new StringReader(inputString);
            StreamTokenizer myTokenizer = new StreamTokenizer(myReader);
            // resetSyntax makes every character ordinary; only the ranges added below count as
            // word, whitespace or quote characters, and numbers are not parsed, so digits stay
            // part of words.
            myTokenizer.resetSyntax();
            myTokenizer.wordChars('?', '?');
            myTokenizer.wordChars('A', 'Z');
            myTokenizer.wordChars('a', 'z');
            myTokenizer.wordChars('.', '.');
            myTokenizer.wordChars(',', ',');
            myTokenizer.wordChars('_', '_');
            myTokenizer.wordChars(':', ':');
            myTokenizer.wordChars('/', '/');
            // Characters 160 to 255 are word characters, so Latin-1 letters are kept inside keys
            // and values.
            myTokenizer.wordChars(160, 255);
            myTokenizer.wordChars('0','9');
            // Every character from 0 up to and including the space counts as whitespace, which
            // covers tabs and line breaks.
            myTokenizer.whitespaceChars(0, ' ');
            // Text inside double or single quotes comes back as one token in sval, without the
            // quote marks.
            myTokenizer.quoteChar('"');
            myTokenizer.quoteChar('\'');
            // This first read consumes the command word, which the StringTokenizer above already
            // handled.
            myTokenizer.nextToken();          
            String currentToken = null;
            String currentValue = null;
            // The loop reads a token before inspecting it; at end of input nextToken clears sval,
            // so a key still pending is stored with a null value before the loop ends.
            while(myTokenizer.ttype != StreamTokenizer.TT_EOF)
            {
                myTokenizer.nextToken();
                // A null sval means an ordinary character such as '-' or '=', or end of input; it
                // ends any pending key without a value, so "-a 1" still reads as key a with value
                // "1".
                if(myTokenizer.sval == null)
                {
                    if(currentToken != null)
                    {
                        //Store the pending key without a value
                        parsedParams.put(currentToken, currentValue);
                        currentToken = null;
                        currentValue = null;
                    }
                    continue;
                }
                // Odd-numbered word tokens become keys and the one after each becomes its value; a
                // key seen twice keeps the later value, because put replaces it.
                if(currentToken == null)
                {
                    //Store this token, in case it is a key of a parameter
                    currentToken = myTokenizer.sval;
                    continue;
                }
                else
                {
                    //Token is the value of the pending key
                    String value = myTokenizer.sval;
                    parsedParams.put(currentToken, value);
                    currentToken = null;
                    currentValue = null;
                }
            }   
        }
        catch(Exception e)
        {
            // A tokenizing failure turns the whole command into "no command", whatever code
            // parseCommandCode returned.
            commandCode = -1;
        }
    }
    
    /**
     * Frames the command text and writes it to the server. The length field holds the byte count
     * of the text as 4 big-endian bytes and goes into a TransportMessage with a fixed header. An
     * IOException is traced, reported to the user and rethrown to execute.
     */
    public void sendMessage 
    ( String message ) throws IOException
    {
        int dataLength = 0;
        // getBytes uses the platform default charset, so the length counts encoded bytes, not
        // characters.
        byte[] bytes = message.getBytes();
        dataLength = bytes.length;
        byte[] lenField = new byte[4];
        // Shifts 24, 16, 8 and 0 bits for i = 0..3; for 300 bytes the field is 0x00 0x00 0x01
        // 0x2C, the same order execute uses to read reply lengths.
        for( int i = 0; i < 4; i++)
        {
            lenField[i] = (byte)( dataLength >>> (3-i)*8 & 255);
        }
        MessageHeader newHeader =
          new MessageHeader ( (byte)1,
                              (short)17,
                              (short)1 );
        TransportMessage myMessage =
          new TransportMessage ( newHeader, 
                                 lenField, 
                                 bytes );
        try
        {
            // When no transport object is set, the framed bytes go straight to the socket stream
            // from connect, and flush pushes them out at once.
            if (transport != null)
            {
                transport.send(myMessage); 
            }
            else
            {
                outStream.write(myMessage.getMessage());
                outStream.flush();
            }
        }
        catch(IOException e)
        {
            // The trace keeps the full exception while the user sees only a catalog message;
            // rethrowing lets execute exit.
            debug.trace( strings[4], 
                         strings[2], 
                         strings[3], 
                         e );
            System.out.println(messages.getMessage(strings[1]));  
            throw e;          
        }
    }

    /**
     * Returns the argument at index when it exists and matches the pattern from the string table;
     * otherwise it prints an error and the usage text and returns null. main calls it with the
     * index just past a flag, so a null result means that flag's value is missing or malformed.
     */
    private static String getArgument(int index)
    {
        String returnValue = null;
        // The pattern is compiled again on every call; main calls this at most once per flag.
        String regex = strings[182];
        Pattern anyPattern = Pattern.compile(regex);
        // Past the end: the error quotes the argument before index, which is the flag with no
        // value after it.
        if (index >= originalArgs.length)
        {
            System.out.println
              ( strings[181]
                +originalArgs[--index]
                +strings[184] );
            printUsage();
            return null;
        }
        else if(
          anyPattern.matcher(originalArgs[index]).matches() )
        {
            // Only a value that fully matches the pattern is returned.
            returnValue = originalArgs[index];
        }
        else 
        {
            // The message quotes both the rejected value and the flag before it, so the user sees
            // which option was wrong.
            System.out.println
              ( strings[183]
                +originalArgs[index]
                +strings[180]
                +strings[179]
                +originalArgs[--index] );
            printUsage();
            return null;
        }
        return returnValue;
    }

    /**
     * Scans the parsed keys for the user and pwPool keys with the collator, so key spelling may
     * differ in case. It returns 2 when user is absent, 3 when user is present but pwPool is
     * absent, and 0 when both are there. A key given with no value counts as absent, because its
     * stored value is null.
     */
    private int checkRequiredKeys()
    {
        int result = 0;
        Set keys = parsedParams.keySet();
        Iterator theIterator = keys.iterator();
        String user = null, pwPool = null;
        String currentKey = null;
        while ( theIterator.hasNext() )
        {
            currentKey = (String) theIterator.next();
            // Iterates the key set instead of calling get, because keys must match loosely through
            // the collator, which HashMap lookup cannot do.
            if (collator.compare
                (currentKey,strings[166]) == 0)
            {
                user = (String) parsedParams.get(currentKey);                       
            }
            else if ( collator.compare
                      (currentKey,strings[165]) == 0)
            {
                pwPool = (String) parsedParams.get(currentKey);            
            }
        }
        // A missing user is reported first; pwPool is checked only once user is known to be
        // present.
        if ( user == null )
        {
            result = 2;
        }
        else if ( pwPool == null )
        {
            result = 3;
        }
        return result;
    }

    /**
     * Returns 4 when no parsed key matches the password-format key under the collator, or when
     * that key has no value, and 0 otherwise.
     */
    private int checkMissingKey()
    {
        int result = 0;
        Set keys = parsedParams.keySet();
        Iterator theIterator = keys.iterator();
        String passwordFormat = null;
        String currentKey = null;
        while ( theIterator.hasNext() )
        {
            currentKey = (String) theIterator.next();
            if (collator.compare
                (currentKey,strings[0]) == 0)
            {
                passwordFormat = (String) 
                  parsedParams.get(currentKey);                       
            }
        }
        // A null value from a key given without a value also yields 4.
        if ( passwordFormat == null )
        {
            result = 4;
        }
        return result;
    }

    // Returns 0: nothing missing
    //         2: user key missing
    //         3: user key given, pwPool key missing
    private int determineRequirement ( String inputCommand )
    {
        // Parses the command, then decides what is still missing. Code 21 uses checkRequiredKeys
        // and prints a message when user is absent; code 20 never asks for anything; any other
        // code asks for pwPool only when a user key is present without one.
        int result = 0;
        parseArguments(inputCommand);
        // For code 21 both keys are required, so result 2 is possible here and is reported to the
        // user; execute still sends the command.
        if (commandCode == CODE_21)
        {
            result = checkRequiredKeys();
            if (result == 2)
            {
                System.out.println
                (messages.getMessage(strings[164]));
            }
            return result;
        }
        else if (commandCode == CODE_20)
        {
        }
        else
        {
            // Same loose key scan as checkRequiredKeys, but a missing user yields 0 here, because
            // for these commands the user key is optional.
            Set keys = parsedParams.keySet();
            Iterator theIterator = keys.iterator();
            String user = null, pwPool = null;
            String currentKey = null;
            while ( theIterator.hasNext() )
            {
                currentKey = (String) theIterator.next();
                if (collator.compare
                    (currentKey,strings[166]) == 0)
                {
                    user = (String) parsedParams.get(currentKey);                       
                }
                else if ( collator.compare
                          (currentKey,strings[165]) == 0)
                {
                    pwPool = (String) parsedParams.get(currentKey);            
                }
            }

            if ( user != null )
            {
                if ( pwPool == null )
                {
                    result = 3;
                }
            }
        }
        return result;
    }

    /**
     * Runs one command: skips blank input, prints help for the help words, completes a missing
     * pwPool value from a masked prompt, sends the text, then reads and prints the reply. A send
     * failure ends the process with -1; other failures are traced and rethrown to main. A matching
     * reply to the shutdown word sets shutdownRequested.
     */
    public void execute(String command) throws Exception 
    {
        // Blank or whitespace-only commands return before parsing; parseArguments would throw on a
        // line with no tokens.
        if(command == null || command.equals("") || 
           command.trim().equals(""))
        {
            return;
        }
        // These are exact, case-sensitive checks, unlike the collator match in parseCommandCode,
        // so a help word in other casing reaches the server as a command.
        if(command.equals(strings[119]) || 
           command.equals(strings[113]) || 
           command.equals(""))
        {
            printHelp();
            return;
        }
        try
        {
            // Result 3 means the user was given without a pwPool value; result 2 sends the command
            // unchanged after the message that determineRequirement printed.
            int incomplete = determineRequirement(command);
            if ( incomplete == 3 ) // need pwPool
            {
                // The password is appended after a separator from the string table; if reading
                // fails it is null and is appended as the text "null".
                secret = readPassword(passwordPrompt);
                command += strings[168]+secret;
            }
            else if ( incomplete == 4 )
            {
                String confirmReply = readPassword(confirmPrompt);
                command += strings[172]+confirmReply;
            }
            // A send failure exits straight away with status -1 instead of rethrowing, so main's
            // handler never sees it.
            try
            {
                sendMessage(command);
            }
            catch(Exception e)
            {
                StringBuffer m = new StringBuffer();
                m.append(messages.getMessage(strings[170]));
                m.append(messages.getMessage(strings[169]));
                System.out.println(m.toString());
                System.exit(-1);
            }
            // Five bytes are read first as the reply header; only the first read is guarded for
            // SocketTimeoutException, which gives a catalog message instead of the raw exception.
            byte[] header = new byte[5];
            try
            {
                inStream.read(header);
            }
            catch(SocketTimeoutException e)
            {
                throw new Exception
                  (messages.getMessage(strings[167]));
            }
            // The header object is built and thrown away; any check it makes on the bytes is its
            // only effect here.
            new MessageHeader(header);
            // The same buffer is reused for the 4-byte length; byte 4 is cleared so no header byte
            // is left in it.
            inStream.read(header, 0, 4);
            header[4] = 0;
            // big-endian length of the response body
            int messageLength = (((header[0] & 255) << 8
               | header[1] & 255) << 8
               | header[2] & 255) << 8
               | header[3] & 255;
            // Decoded big-endian: bytes 00 00 01 2C give ((0<<8|0)<<8|1)<<8|0x2C = 300.
            int readBytes = 0;
            byte[] body = new byte[messageLength];
            int numread = 0;
            int offset = 0;
            // read may return fewer bytes than asked, so the loop keeps reading into body at the
            // next offset until messageLength bytes have arrived.
            while (readBytes < messageLength)
            {
                offset = readBytes;
                numread = 
                  inStream.read ( body, 
                                  offset, 
                                  messageLength - offset);
                readBytes = readBytes + numread;
            }
            String response = 
              new String(body, 0, readBytes);
            System.out.println(response);
            // Only the exact shutdown word, ignoring case, with the exact shutdown reply from the
            // catalog sets the flag main checks.
            if ( command.equalsIgnoreCase(strings[21]))
            {
                if (response.equals(messages.getMessage(strings[173])))
                {
                    shutdownRequested = true;
                }
            }
        }
        catch(Exception e)
        {
            debug.trace(strings[4], strings[2], 
                        strings[171], e);
            throw e;
        }
    }

    /**
     * Entry point. With fewer than two arguments it prints usage. Otherwise it scans for a file
     * flag, whose following argument must name a readable file, and a console flag, then builds
     * the client. It runs in one of three modes: interactive prompt, one command per file line, or
     * arguments 1 onward joined as one command. Any exception prints its message and exits with
     * -1.
     */
    public static void main(String[] args)
    {
        int length = args.length;
        boolean fileBased = false; 
        boolean useKeyBoard = true;
        boolean interactive = false;
        // Two arguments are the minimum: the first feeds the configuration in initialize, and at
        // least one more must give a command or a flag.
        if (length < 2)
        {
            printUsage();
            return;
        }
        // The copy keeps the untrimmed values for getArgument, because the loop below trims args
        // in place.
        originalArgs = args.clone();
        String theFilename = null;
        // Both patterns come from the string table and must match a whole argument.
        Pattern filePattern = Pattern.compile(strings[16]);
        Pattern consolePattern = Pattern.compile(strings[15]);
        // args[0] is checked too; a flag there would also be the value initialize uses for
        // configuration.
        for (int i = 0; i < args.length; i++)
        {
            // Trimming changes args itself, so the constructor and the joined command see trimmed
            // values.
            args[i] = args[i].trim();
            if (filePattern.matcher(
              args[i]).matches())
            {
                // ++i moves the loop index onto the filename, so that element is not tested as a
                // flag on a later pass; the console check below then looks at the filename, not
                // the flag.
                if((theFilename = getArgument(++i)) == null)
                {
                    return;
                }
                // The file is opened and closed at once only to prove it is readable; it is opened
                // again when the commands run.
                try
                {
                    FileInputStream fis = 
                      new FileInputStream(theFilename);
                    fis.close();
                    fileBased = true;
                }
                catch (Exception e)
                {
                    System.out.println
                      (strings[13]
                       +theFilename
                       +strings[23]
                       +strings[20]);
                    printUsage();
                    return;
                }
            }
            // Interactive mode takes priority over file mode when both flags are given.
            if ( consolePattern.matcher(
              args[i]).matches() )
            {
                interactive = true;
            }
        }
        KMSAdminCmd eObj = null;
        try 
        {
            // The constructor exits the process itself on setup failure, so this handler runs only
            // for exceptions it does not catch.
            eObj = new KMSAdminCmd(args);
        }
        catch(Exception e)
        {
            StringBuffer m = new StringBuffer();
            m.append(strings[12]);
            System.out.println(m.toString());
            System.exit(-1);
        }
        
        StringBuffer sb = new StringBuffer();
        try
        {
            // Each line is executed until end of input or one of the two exit words, matched
            // ignoring case, which exit with status 0.
            if ( interactive ) 
            {
                boolean doExit = false;
                BufferedReader bufferedReader = 
                  new BufferedReader ( 
                    new InputStreamReader(System.in)); 
                // Shares this reader with readPassword so prompted passwords come from the same
                // buffered stream as commands.
                eObj.stdinReader = bufferedReader;
                while (!doExit)
                {
                    String input = null;
                    System.out.print(strings[22]);
                    input = bufferedReader.readLine();
                    // A null line, at end of input, ends the session the same way as an exit word.
                    if(input == null
                      || input.equalsIgnoreCase(strings[18]) 
                      || input.equalsIgnoreCase(strings[11]))
                    {
                        doExit = true;
                        System.exit(0);
                    }
                    eObj.execute(input);
                    // Leaves only after the shutdown command got the expected reply; otherwise the
                    // loop keeps prompting.
                    if(input.equalsIgnoreCase(strings[21]) &&
                       shutdownRequested)
                    {
                        System.exit(0);
                    }
                }
            }
            else if(fileBased)
            {
                // Each line of the file is run in turn with a separator printed before and after;
                // the reader is closed in finally even when execute throws.
                FileInputStream fileInputStream = 
                  new FileInputStream(theFilename);
                BufferedReader bufferedReader = 
                  new BufferedReader ( 
                    new InputStreamReader(fileInputStream));
                String input; 
                try
                {
                    while( (input = bufferedReader.readLine()) != null)
                    {
                        // A blank line in the file still prints both separators, because execute
                        // returns quietly for it.
                        System.out.println(strings[17]);
                        eObj.execute(input);
                        System.out.println(strings[17]);
                    }
                }
                finally
                {
                    bufferedReader.close();
                }
            }
            else
            {
                // Starts at 1 to skip the configuration argument; flags, if any, become part of
                // the command text, separated by single spaces.
                for( int i = 1; i < args.length; i++)
                {
                    sb.append(args[i]);
                    sb.append(" ");
                }
                System.out.println(strings[17]);
                eObj.execute(sb.toString());
                System.out.println(strings[17]);
            }
        }
        catch(Exception e)
        {
            // Shows the exception's localized message, or a fixed text when it has none, before
            // exiting with -1.
            if(e.getLocalizedMessage() != null)
            {
                System.out.println(e.getLocalizedMessage());
            }
            else
            {
                System.out.println(strings[14]);
            }
            System.exit(-1);
        }
    }

    /**
     * Prints two fixed lines from the string table; main and getArgument call it on bad arguments.
     */
    public static void printUsage()
    {
        System.out.println(strings[178]);
        System.out.println(strings[177]);
    }

    /**
     * Table of fixed texts used across the class, allocated here and filled by the static block
     * below; that block must come after this line, because static initializers run in source
     * order.
     */
    private static String[] strings = new String[185];

    /**
     * Returns the characters of text: an array of length 0 or of 2 or more comes back unchanged,
     * and a single-character array has its first character XORed with 2. The loop runs once, since
     * length is never 0 by then.
     */
    private static char[] decodeChars
                          (String text)
    {
        char[] chars = text.toCharArray();
        // An empty input returns the empty array and skips the loop.
        if (chars.length == 0) return chars;
        int length;
        do
        {
            length = chars.length;
            if (length >= 2)
                return chars;
        }
        while (length == 0);

        // Reached only for a one-character input.
        chars[0] ^= 2;
        return chars;
    }

    /**
     * XORs each character in place with one of five keys chosen by index % 5 and returns the
     * interned result. The passed array is changed, not copied. For example, index 7 gives 7 % 5 =
     * 2 and so XOR 0x12, and index 5 wraps back to 0x7a.
     */
    private static String unscramble
                           (char[] scrambled)
    {
        char[] chars = scrambled;
        int index = 0;
        // The length check guards the do-while, which would otherwise index chars[0] of an empty
        // array.
        if (chars.length == 0) return "";
        do
        {
            char ch = chars[index];
            // Indexes 0 to 3 use 0x7a, 0x5c, 0x12 and 0x4c; index 4 in each group of five falls to
            // the default, XOR 2.
            switch(index % 5)
            {
            case 0:
                ch ^= 0x7a;
                break;

            case 1:
                ch ^= 0x5c;
                break;

            case 2:
                ch ^= 0x12;
                break;

            case 3:
                ch ^= 0x4c;
                break;

            default:
                ch ^= 2;
                break;
            }
            chars[index] = ch;
            index++;
        }
        while (index < chars.length);

        // intern returns the canonical String instance, so equal entries share one object.
        String result = (new String(chars)).intern();
        return result;
    }

    /**
     * Fills every one of the 185 slots from index 0 to 184; it runs after the array is allocated
     * above and before the final static block.
     */
    static 
    {
        strings[0] = unscramble(decodeChars(""));
        strings[1] = unscramble(decodeChars(""));
        strings[2] = unscramble(decodeChars(""));
        strings[3] = unscramble(decodeChars(""));
        strings[4] = unscramble(decodeChars(""));
        strings[5] = unscramble(decodeChars(""));
        strings[6] = unscramble(decodeChars(""));
        strings[7] = unscramble(decodeChars(""));
        strings[8] = unscramble(decodeChars(""));
        strings[9] = unscramble(decodeChars(""));
        strings[10] = unscramble(decodeChars(""));
        strings[11] = unscramble(decodeChars(""));
        strings[12] = unscramble(decodeChars(""));
        strings[13] = unscramble(decodeChars(""));
        strings[14] = unscramble(decodeChars(""));
        strings[15] = unscramble(decodeChars(""));
        strings[16] = unscramble(decodeChars(""));
        strings[17] = unscramble(decodeChars(""));
        strings[18] = unscramble(decodeChars(""));
        strings[19] = unscramble(decodeChars(""));
        strings[20] = unscramble(decodeChars(""));
        strings[21] = unscramble(decodeChars(""));
        strings[22] = unscramble(decodeChars(""));
        strings[23] = unscramble(decodeChars(""));
        strings[24] = unscramble(decodeChars(""));
        strings[25] = unscramble(decodeChars(""));
        strings[26] = unscramble(decodeChars(""));
        strings[27] = unscramble(decodeChars(""));
        strings[28] = unscramble(decodeChars(""));
        strings[29] = unscramble(decodeChars(""));
        strings[30] = unscramble(decodeChars(""));
        strings[31] = unscramble(decodeChars(""));
        strings[32] = unscramble(decodeChars(""));
        strings[33] = unscramble(decodeChars(""));
        strings[34] = unscramble(decodeChars(""));
        strings[35] = unscramble(decodeChars(""));
        strings[36] = unscramble(decodeChars(""));
        strings[37] = unscramble(decodeChars(""));
        strings[38] = unscramble(decodeChars(""));
        strings[39] = unscramble(decodeChars(""));
        strings[40] = unscramble(decodeChars(""));
        strings[41] = unscramble(decodeChars(""));
        strings[42] = unscramble(decodeChars(""));
        strings[43] = unscramble(decodeChars(""));
        strings[44] = unscramble(decodeChars(""));
        strings[45] = unscramble(decodeChars(""));
        strings[46] = unscramble(decodeChars(""));
        strings[47] = unscramble(decodeChars(""));
        strings[48] = unscramble(decodeChars(""));
        strings[49] = unscramble(decodeChars(""));
        strings[50] = unscramble(decodeChars(""));
        strings[51] = unscramble(decodeChars(""));
        strings[52] = unscramble(decodeChars(""));
        strings[53] = unscramble(decodeChars(""));
        strings[54] = unscramble(decodeChars(""));
        strings[55] = unscramble(decodeChars(""));
        strings[56] = unscramble(decodeChars(""));
        strings[57] = unscramble(decodeChars(""));
        strings[58] = unscramble(decodeChars(""));
        strings[59] = unscramble(decodeChars(""));
        strings[60] = unscramble(decodeChars(""));
        strings[61] = unscramble(decodeChars(""));
        strings[62] = unscramble(decodeChars(""));
        strings[63] = unscramble(decodeChars(""));
        strings[64] = unscramble(decodeChars(""));
        strings[65] = unscramble(decodeChars(""));
        strings[66] = unscramble(decodeChars(""));
        strings[67] = unscramble(decodeChars(""));
        strings[68] = unscramble(decodeChars(""));
        strings[69] = unscramble(decodeChars(""));
        strings[70] = unscramble(decodeChars(""));
        strings[71] = unscramble(decodeChars(""));
        strings[72] = unscramble(decodeChars(""));
        strings[73] = unscramble(decodeChars(""));
        strings[74] = unscramble(decodeChars(""));
        strings[75] = unscramble(decodeChars(""));
        strings[76] = unscramble(decodeChars(""));
        strings[77] = unscramble(decodeChars(""));
        strings[78] = unscramble(decodeChars(""));
        strings[79] = unscramble(decodeChars(""));
        strings[80] = unscramble(decodeChars(""));
        strings[81] = unscramble(decodeChars(""));
        strings[82] = unscramble(decodeChars(""));
        strings[83] = unscramble(decodeChars(""));
        strings[84] = unscramble(decodeChars(""));
        strings[85] = unscramble(decodeChars(""));
        strings[86] = unscramble(decodeChars(""));
        strings[87] = unscramble(decodeChars(""));
        strings[88] = unscramble(decodeChars(""));
        strings[89] = unscramble(decodeChars(""));
        strings[90] = unscramble(decodeChars(""));
        strings[91] = unscramble(decodeChars(""));
        strings[92] = unscramble(decodeChars(""));
        strings[93] = unscramble(decodeChars(""));
        strings[94] = unscramble(decodeChars(""));
        strings[95] = unscramble(decodeChars(""));
        strings[96] = unscramble(decodeChars(""));
        strings[97] = unscramble(decodeChars(""));
        strings[98] = unscramble(decodeChars(""));
        strings[99] = unscramble(decodeChars(""));
        strings[100] = unscramble(decodeChars(""));
        strings[101] = unscramble(decodeChars(""));
        strings[102] = unscramble(decodeChars(""));
        strings[103] = unscramble(decodeChars(""));
        strings[104] = unscramble(decodeChars(""));
        strings[105] = unscramble(decodeChars(""));
        strings[106] = unscramble(decodeChars(""));
        strings[107] = unscramble(decodeChars(""));
        strings[108] = unscramble(decodeChars(""));
        strings[109] = unscramble(decodeChars(""));
        strings[110] = unscramble(decodeChars(""));
        strings[111] = unscramble(decodeChars(""));
        strings[112] = unscramble(decodeChars(""));
        strings[113] = unscramble(decodeChars(""));
        strings[114] = unscramble(decodeChars(""));
        strings[115] = unscramble(decodeChars(""));
        strings[116] = unscramble(decodeChars(""));
        strings[117] = unscramble(decodeChars(""));
        strings[118] = unscramble(decodeChars(""));
        strings[119] = unscramble(decodeChars(""));
        strings[120] = unscramble(decodeChars(""));
        strings[121] = unscramble(decodeChars(""));
        strings[122] = unscramble(decodeChars(""));
        strings[123] = unscramble(decodeChars(""));
        strings[124] = unscramble(decodeChars(""));
        strings[125] = unscramble(decodeChars(""));
        strings[126] = unscramble(decodeChars(""));
        strings[127] = unscramble(decodeChars(""));
        strings[128] = unscramble(decodeChars(""));
        strings[129] = unscramble(decodeChars(""));
        strings[130] = unscramble(decodeChars(""));
        strings[131] = unscramble(decodeChars(""));
        strings[132] = unscramble(decodeChars(""));
        strings[133] = unscramble(decodeChars(""));
        strings[134] = unscramble(decodeChars(""));
        strings[135] = unscramble(decodeChars(""));
        strings[136] = unscramble(decodeChars(""));
        strings[137] = unscramble(decodeChars(""));
        strings[138] = unscramble(decodeChars(""));
        strings[139] = unscramble(decodeChars(""));
        strings[140] = unscramble(decodeChars(""));
        strings[141] = unscramble(decodeChars(""));
        strings[142] = unscramble(decodeChars(""));
        strings[143] = unscramble(decodeChars(""));
        strings[144] = unscramble(decodeChars(""));
        strings[145] = unscramble(decodeChars(""));
        strings[146] = unscramble(decodeChars(""));
        strings[147] = unscramble(decodeChars(""));
        strings[148] = unscramble(decodeChars(""));
        strings[149] = unscramble(decodeChars(""));
        strings[150] = unscramble(decodeChars(""));
        strings[151] = unscramble(decodeChars(""));
        strings[152] = unscramble(decodeChars(""));
        strings[153] = unscramble(decodeChars(""));
        strings[154] = unscramble(decodeChars(""));
        strings[155] = unscramble(decodeChars(""));
        strings[156] = unscramble(decodeChars(""));
        strings[157] = unscramble(decodeChars(""));
        strings[158] = unscramble(decodeChars(""));
        strings[159] = unscramble(decodeChars(""));
        strings[160] = unscramble(decodeChars(""));
        strings[161] = unscramble(decodeChars(""));
        strings[162] = unscramble(decodeChars(""));
        strings[163] = unscramble(decodeChars(""));
        strings[164] = unscramble(decodeChars(""));
        strings[165] = unscramble(decodeChars(""));
        strings[166] = unscramble(decodeChars(""));
        strings[167] = unscramble(decodeChars(""));
        strings[168] = unscramble(decodeChars(""));
        strings[169] = unscramble(decodeChars(""));
        strings[170] = unscramble(decodeChars(""));
        strings[171] = unscramble(decodeChars(""));
        strings[172] = unscramble(decodeChars(""));
        strings[173] = unscramble(decodeChars(""));
        strings[174] = unscramble(decodeChars(""));
        strings[175] = unscramble(decodeChars(""));
        strings[176] = unscramble(decodeChars(""));
        strings[177] = unscramble(decodeChars(""));
        strings[178] = unscramble(decodeChars(""));
        strings[179] = unscramble(decodeChars(""));
        strings[180] = unscramble(decodeChars(""));
        strings[181] = unscramble(decodeChars(""));
        strings[182] = unscramble(decodeChars(""));
        strings[183] = unscramble(decodeChars(""));
        strings[184] = unscramble(decodeChars(""));
    }

    /**
     * Runs last among the static initializers: it sets the catalog used by every message lookup,
     * the final collator, and the security provider, so the class is usable only after it
     * completes.
     */
    static 
    { 
        originalArgs = null; 
        messages = MessageCatalog.getInstance
          (unscramble(decodeChars("")));
        // Collator.getInstance uses the default locale; PRIMARY strength ignores case and accent
        // differences in all collator comparisons in this class.
        collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);
        // Registers the provider that connect asks for by name when creating the SSLContext.
        Security.addProvider(new IBMJSSEProvider2());
    }
}

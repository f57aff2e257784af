/*
 * Accepts TLS connections for the key manager and starts a pooled ConnectionHandler thread for
 * each one. initContext must run first: it reads protocol and port from the Config, loads key and
 * trust managers through KeyStoreLoader and builds the SSLContext. serve then binds the server
 * socket while holding the pool's monitor, calls notifyAll on the pool whether the bind succeeded
 * or failed, and loops on accept. The state field links serve and stop: it is 1 after a successful
 * bind and -1 after stop, which also closes the socket so that a blocked accept fails and the loop
 * exits. configureSocket applies the protocol, cipher suite and client authentication settings to
 * each newly bound socket.
 */
package com.ibm.keymanager.transport.ssl;

import com.ibm.keymanager.HandlerPool;
import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.config.Config;
import com.ibm.keymanager.i18n.MessageCatalog;
import com.ibm.keymanager.keystore.KeyStoreLoader;
import com.ibm.keymanager.transport.ConnectionHandler;
import com.ibm.keymanager.transport.ServerService;
import com.ibm.keymanager.transport.Transport;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

public class SslListener extends ServerService {

    /**
     * The static block below assigns all these keys, and only KEY_SETTING_A is final. The others
     * are public and mutable, so reassigning one changes which Config entry later lookups read.
     */
    public static final String KEY_SETTING_A;
    public static String KEY_PROTOCOL;
    public static String KEY_CIPHER_SUITES;
    public static String KEY_CLIENT_AUTH;
    public static String KEY_SETTING_E;
    public static String KEY_SETTING_F;
    public static String KEY_SETTING_G;
    public static String KEY_SETTING_H;
    public static String KEY_SETTING_I;
    public static String KEY_PORT;
	/**
	 * Compared against the number parsed from the KEY_CLIENT_AUTH setting in configureSocket; 0,
	 * or any number other than 1 and 2, leaves the socket's client authentication at its default.
	 */
	public static final int CLIENT_AUTH_NONE = 0,
							CLIENT_AUTH_WANT = 1,
							CLIENT_AUTH_NEED = 2;

    private SSLServerSocket serverSocket;
    private Config config;
    private int port;
    private HandlerPool pool;
    private SSLContext sslContext;
    /**
     * Starts at 0, is set to 1 once a bind and configure succeed and to -1 by stop; serve's catch
     * reads it to decide between exiting and rebinding.
     */
    private int state;
    private MessageCatalog messages = MessageCatalog.getInstance();
    private KMSDebug debug = KMSDebug.getInstance();
    /**
     * Read by position throughout the class, so entry order matters.
     */
    private static String[] strings;

    static {
        KEY_SETTING_A = xorToString(toXorChars(""));
        strings = new String[] {
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars(""))
        };
        KEY_PROTOCOL = xorToString(toXorChars(""));
        KEY_CIPHER_SUITES = xorToString(toXorChars(""));
        KEY_CLIENT_AUTH = xorToString(toXorChars(""));
        KEY_SETTING_E = xorToString(toXorChars(""));
        KEY_SETTING_F = xorToString(toXorChars(""));
        KEY_SETTING_G = xorToString(toXorChars(""));
        KEY_SETTING_H = xorToString(toXorChars(""));
        KEY_SETTING_I = xorToString(toXorChars(""));
        KEY_PORT = xorToString(toXorChars(""));
    }

    /**
     * Key and trust managers are loaded before the port is checked, so a missing port still costs
     * a store load. A null array from either loader is passed to SSLContext.init, which then falls
     * back to the installed default managers.
     */
    public void initContext(Config kms) throws KeyManagerException {
    
        // put config into local member
        this.config = kms;

        // create a key store loader
        KeyStoreLoader loader = KeyStoreLoader.getInstance(kms,debug);

        // protocol from configuration, default if missing
        String protocol = (String)initProp(kms,KEY_PROTOCOL);
        // configureSocket falls back to the same default, so the context and the socket agree when
        // no protocol is configured.
        if (protocol == null) {
        	protocol = strings[4];
        }


        // load key managers
        debug.trace(strings[3],strings[0],strings[14],strings[12]);
        KeyManager[] km = loader.loadKeyManagers(strings[9],null);
        if (km != null) {
            // creating key manager store successful
            debug.trace(strings[3],strings[0],strings[14],strings[5]);
        }

        // load trust managers
        debug.trace(strings[3],strings[0],strings[14],strings[13]);
        TrustManager[] tm = loader.loadTrustManagers(strings[9]);
        if (tm != null) {
            // creating trust manager store successful
            debug.trace(strings[3],strings[0],strings[14],strings[10]);
        }
        
        // initialize ssl port number
        String port = (String)initProp(kms,KEY_PORT);
        if(port != null){
            try {
                // The value is parsed as a decimal int, so "9443" gives 9443. "abc" throws
                // NumberFormatException, which becomes a KeyManagerException carrying the catalog
                // text for strings[7] and, when present, the parser's detail.
                this.port = (new Integer(port)).intValue();
            } catch (NumberFormatException e) {
                debug.trace(strings[3],strings[0],strings[14],e);
                String localized = e.getMessage();
                if (localized != null) {
                    throw new KeyManagerException(messages.getMessage(strings[7])+" "+localized);
                } else {
                    throw new KeyManagerException(messages.getMessage(strings[7]));
                }
            }
            
            // create ssl context
            try {
                // The provider is named by strings[6]. If getInstance or init fails, sslContext is
                // set back to null and the cause is kept on the thrown exception, so serve must
                // not run after initContext has thrown.
                sslContext = SSLContext.getInstance(protocol,strings[6]);
                sslContext.init(km, tm, null);
            } catch (Exception e) {
                sslContext = null;
                String localized = e.getLocalizedMessage();
                if (localized == null) {
                    throw (KeyManagerException)(new KeyManagerException()).initCause(e);
                } else {
                    throw (KeyManagerException)(new KeyManagerException(localized)).initCause(e);
                }
            }
        } else {
            // Without a port, initContext throws here and sslContext keeps whatever value it had
            // before.
            debug.trace(strings[3],strings[0],strings[14],strings[11]);
            throw new KeyManagerException(messages.getMessage(strings[8]));
        }
        debug.exit(strings[3],strings[0],strings[14]);
    }

    /**
    * Initialize property
    * @param properties
    * @param key
    * @return Object
    */
    private Object initProp(Config properties, String key) throws KeyManagerException {
        // retry with the part of the key after the separator
        Object value = properties.get(key);
        // A hit on the full key returns without any trace; only the fallback lookup is traced.
        // When both lookups miss, null goes back to the caller, which decides whether the setting
        // is required.
        if (value == null) {
            value = properties.get(key.substring(key.indexOf("")+1));
            if (value == null) {
                debug.trace(strings[3],getClass().getName(),strings[21],key+strings[20]);
            } else {
                debug.trace(strings[3],getClass().getName(),strings[21],key+""+value);
            }
        }
        return value;
    }

    public int getPort() {
        return port;
    }

    public HandlerPool getPool() {
        return pool;
    }

    public void setPool(HandlerPool pool) {
        this.pool = pool;
    }

    public void serve() {

        // create socket
        synchronized (pool) {

            // This call sits outside the try, so a null sslContext after a failed initContext
            // escapes serve as a NullPointerException.
            SSLServerSocketFactory factory = sslContext.getServerSocketFactory();

            try {
                serverSocket = (SSLServerSocket)factory.createServerSocket(port);
                // If configureSocket throws, the socket is already bound, and the catch calls
                // stop, which closes it and sets state to -1.
                configureSocket(serverSocket);
                state = 1;
            } catch (Exception e) {
                debug.trace(strings[3],strings[0],strings[19],e);
                stop();
                pool.notifyAll();
                return;
            }
            pool.notifyAll();
        }

        // listen loop
        while(true) {

            try {
                debug.trace(strings[3],strings[0],strings[19],strings[18]+port);
                // accept blocks until a client connects; stop closes the socket, which makes
                // accept throw so the catch below can end the loop.
                SSLSocket socket = (SSLSocket)serverSocket.accept();

                // configure new tranport
                SslSocketTransport transport = new SslSocketTransport(socket);
                transport.setConfig(config);

                // start process thread
                ConnectionHandler thread = pool.nextHandler();
                thread.setTransport( Transport.getInstance( transport));
                thread.setPool(pool);
                thread.start();

            } catch (Exception e) {
                debug.trace(strings[3],strings[0],strings[19],e);

                // Checked first so that an exception caused by stop ends serve instead of starting
                // a rebind.
                if (state == -1 ) {
                    // state interrupt ... exit server
                    debug.trace(strings[3],strings[0],strings[19],strings[17]);
                    return;
                }

                // try to rebind the server socket
                if (e instanceof SocketException) {

                    // close the old socket, which may still hold the port
                    try {
                        serverSocket.close();
                    } catch (Exception ignore) {
                    }

                    // wait for a moment
                    boolean rebinding = true;
                    // Retries about once a second with no limit on attempts, until a bind succeeds
                    // or stop sets state to -1.
                    while(rebinding) {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ignore) {
                        }

                        synchronized (pool) {
                            SSLServerSocketFactory factory = sslContext.getServerSocketFactory();
                            try {
                                serverSocket = (SSLServerSocket)factory.createServerSocket(port);
                                // Cleared before configureSocket so that the catch can tell a bind
                                // failure, where rebinding stays true and the loop retries, from a
                                // configure failure on a socket that is already bound.
                                rebinding = false;
                                configureSocket(serverSocket);
                                state = 1;
                            } catch (Exception n) {

                                if (state == -1 ) {
                                    // state interrupt ... exit server
                                    debug.trace(strings[3],strings[0],strings[19],strings[17]);
                                    return;
                                }
                                if (!rebinding) {
                                    // bound, but its settings failed: stop as a failed start does
                                    debug.trace(strings[3],strings[0],strings[19],n);
                                    stop();
                                    pool.notifyAll();
                                    return;
                                }
                                continue;
                            }
                            // Matches the notifyAll after the first bind, so waiters also learn of
                            // a successful rebind.
                            pool.notifyAll();
                        }
                    }
                } else {
                    stop();
                    throw (RuntimeException)(new RuntimeException()).initCause(e);
                }
            }
        }
    }

    private void configureSocket( SSLServerSocket serverSocket) throws IOException, KeyManagerException {
        String protocol = null;
        String cipherSuites = null;
        Object property = null;
        property = initProp(config,KEY_PROTOCOL);
        if(property != null ) {
            protocol = (String)property;
        } else {
        	protocol = strings[4];
        }
        // Exactly one protocol is enabled, the configured one or the default.
        serverSocket.setEnabledProtocols( new String[]{protocol});

        
        property = initProp(config,KEY_CIPHER_SUITES);
        // A value equal to strings[1], ignoring case, is treated like a missing setting, and the
        // socket keeps its default suites.
        if (property != null && (!((String) property).equalsIgnoreCase(strings[1]))) {
            cipherSuites = (String)property;
        }

        if(cipherSuites != null  ) {
            StringTokenizer tokens = new StringTokenizer(
			cipherSuites,
            (cipherSuites.indexOf("") > 0?"":""));
            // The array is sized from countTokens before any token is consumed, so three tokens
            // give a length of 3 and every slot is filled.
            String[] suites = new String[tokens.countTokens()];
            int count = 0;
            while (tokens.hasMoreTokens()) {
                suites[count++] = tokens.nextToken();
            }

            serverSocket.setEnabledCipherSuites(suites);
        }
        String setting = (String)initProp(config,KEY_CLIENT_AUTH);
		if(setting == null) {
		}  else {
			try {
				// For example, "2" turns on setNeedClientAuth and "1" turns on setWantClientAuth.
				// A non-numeric value is only traced, unlike a bad port, which makes initContext
				// throw.
				switch(Integer.valueOf(setting).intValue()){
					case CLIENT_AUTH_WANT: 
						serverSocket.setWantClientAuth(true);
						break;
					case CLIENT_AUTH_NEED:
						serverSocket.setNeedClientAuth(true);
						break;
				    default:
				}
			} catch (NumberFormatException e) {
				debug.trace(strings[3],strings[0],strings[2],e);
			}
		}
    }

    public void stop() {

        // Setting state before the close matters: the close makes a blocked accept throw, and
        // serve's catch must already see -1 to exit. Nulling the field afterwards means a second
        // call to stop skips the close.
        debug.entry(strings[3],strings[0],strings[15]);

        // stop the server socket thread by change the state flag
        state = -1;

        // try to muck up the listen, it should wake up and find out he has been killed
        if(serverSocket != null) {
            try {
                serverSocket.setSoTimeout(1);
                serverSocket.close();
            } catch (IOException e) {
                debug.trace(strings[3],strings[0],strings[15],e);
            }
            serverSocket = null;
        }
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Does nothing, so the settings come only from the Config passed to initContext.
     */
    public void setProperty(String key, Object value) {
    }

    public List getPropertyNames() {
        ArrayList list = new ArrayList();
        // KEY_PORT is not part of this list, although initContext reads it.
        list.add(KEY_PROTOCOL);
        list.add(KEY_CIPHER_SUITES);
        list.add(KEY_CLIENT_AUTH);
        list.add(KEY_SETTING_E);
        list.add(KEY_SETTING_F);
        list.add(KEY_SETTING_G);
        list.add(KEY_SETTING_H);
        list.add(KEY_SETTING_I);
        list.add(KEY_SETTING_A);
        return list;
    }

    /**
     * Reads the Config directly, with none of initProp's fallback lookup, and turns a
     * KeyManagerException into null; config is only set by initContext.
     */
    public Object getProperty(String key) {
        try {
            return config.get(key);
        } catch (KeyManagerException e) {
            return null;
        }
    }

    public String getServiceName(){
        return strings[16];
    }

    /**
     * Returns 0 before the first bind, 1 while bound and -1 after stop.
     */
    public int getState() {
        return state;
    }


    // decodes an obfuscated string constant with a rotating xor key
    private static String xorToString(char[] chars){
		// Same scheme as in ConnectionHandler with its own five keys; for example, index 6 gives 6
		// % 5 = 1 and so the key 'g'. The caller's array is overwritten.
		int i = 0;
		for(int len = chars.length; len > 1 ? i<len : i < len; i++){
			char c = chars[i];
			char q = 0;
			switch(i % 5) {
				case 0:
					q = 'U';
					break;
				case 1:
					q = 'g';
					break;
				case 2:
					q = 'g';
					break;
				case 3:
					q = 'N';
					break;
				default:
					q = 't';
					break;
		 	}
		 	chars[i] = (char)(c ^ q);
		}
		return new String(chars).intern();
    } 

    // single character constants get an extra xor before decoding
    private static char[] toXorChars(String st){
    	// A one-character input is XORed with 't' before xorToString applies its index-0 key;
    	// zero-length input returns early so chars[0] is never read out of range.
    	char chars[] = st.toCharArray();
    	if (chars.length == 0) return chars;
    	if (chars.length < 2) {
			chars[0] = (char)(chars[0] ^ 't');
		}
		return chars;
    } 

}

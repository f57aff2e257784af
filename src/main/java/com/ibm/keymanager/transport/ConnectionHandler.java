/*
 * Runs one inbound connection on its own thread: run opens the transport given by setTransport,
 * receives a single message and maps the header's major type to a reply code, which it passes with
 * the transport and the pool's context to the pool's handleReply. Both setTransport and setPool
 * must be called before start, because run uses both fields without checks. run ends by handing
 * itself back to the pool through releaseHandler, and destroy clears the transport and interrupts
 * the thread if it is still alive.
 */
package com.ibm.keymanager.transport;

import com.ibm.keymanager.HandlerPool;
import com.ibm.keymanager.KMSDebug;

import java.io.IOException;

public class ConnectionHandler extends Thread {

    private Transport transport;
    private KMSDebug debug = KMSDebug.getInstance();
    private HandlerPool pool;
	
    /**
     * Built once at class load by the two helpers at the end of the class, like every entry of
     * strings.
     */
    private static String logTag = xorToString(toXorChars(""));
    
    /**
     * The reply codes are passed to handleReply by major type: 0x10 gives 0, 0x11 gives 1 and 0x1
     * gives 2. These fields are public and not final, so assigning one changes what later replies
     * send.
     */
    public static int REPLY_CODE_16 = 0;
    public static int REPLY_CODE_17 = 1;
    public static int REPLY_CODE_1  = 2;

    /**
     * run and destroy read this table by position, so inserting or reordering an entry shifts
     * every index used below.
     */
    private static String[] strings = {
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
    };

    /**
    * Method run.
    * @see java.lang.Runnable#run()
    */
    public void run() {

        debug.entry(strings[2],strings[12]+getName(),strings[9]);

        // Any exception from open, receive or handleReply lands in the catch below, so the exit
        // trace and releaseHandler still run after a failed connection.
        try {
            // open transport
            transport.open();
            debug.trace(strings[2],logTag,strings[5],strings[1]+transport.getPort());

            // receive message from transport
            TransportMessage message = transport.receive();
            MessageHeader header = message.getMessageHeader();

			// Only major types 0x1, 0x10 and 0x11 lead to a reply; a message of any other type is
			// received and then dropped without calling handleReply.
			if (header.getMajorType() == 0x1) {

                debug.trace(strings[2],strings[12],strings[9],strings[11]);
                debug.trace(strings[2],strings[12],strings[9],message.getMessage());
                debug.trace(strings[2],logTag,strings[5],strings[8]+transport.getInetAddress());
                debug.trace(strings[2],logTag,strings[5],strings[7]+transport.getPort());

                pool.handleReply(transport, pool.getContext(), REPLY_CODE_1);
            
            } else if (header.getMajorType() == 0x10) {
            	
                debug.trace(strings[2],strings[12],strings[9],strings[4]);
                debug.trace(strings[2],strings[12],strings[9],message.getMessage());

                pool.handleReply(transport, pool.getContext(), REPLY_CODE_16);

            } else if (header.getMajorType() == 0x11) {
            	
                debug.trace(strings[2],strings[12],strings[9],strings[0]);

                String body = new String(message.getMessageBody());
                // The body is decoded with the platform default charset and traced only when it
                // lacks strings[10]; handleReply is called whether or not the body was traced.
                if (body.indexOf(strings[10]) == -1) {
                    byte[] bodyBytes = message.getMessageBody();
                	debug.trace(strings[2],strings[12],strings[9],message.getMessage()+strings[6]+bodyBytes.length);
                	debug.trace(strings[2],strings[12],strings[9],message.getMessage()+strings[3]+body);
                }
                pool.handleReply(transport, pool.getContext(), REPLY_CODE_17);
            }

        } catch (Exception e) {
           debug.trace(strings[2],strings[12]+getName(),strings[9],e);
        }
        debug.exit(strings[2],strings[12],strings[9]);
        // Placed after the try so that the handler goes back to the pool on both the success and
        // the failure paths.
        pool.releaseHandler(this);
    }

    public void destroy() {

        // Cleared before the interrupt; a later getTransport returns null and closeTransport
        // throws NullPointerException.
        transport = null;

        if(isAlive()) {
            try {
                interrupt();
            } catch ( SecurityException e) {
                // A SecurityException from interrupt is traced and swallowed, so destroy itself
                // does not throw.
                debug.trace(strings[2],strings[12]+getName(),strings[13],e);
            }
        }
    }

    public void setTransport(Transport transport) {
        this.transport = transport;
    }

    public Transport getTransport() {
        return transport;
    }

    public void closeTransport() throws IOException {
        transport.close();
    }

    public void setPool(HandlerPool pool) {
        this.pool = pool;
    }



    // decodes an obfuscated string constant with a rotating xor key
    private static String xorToString(char[] chars){
    	// Each character is XORed in place with a key picked by its index modulo 5; for example,
    	// index 7 gives 7 % 5 = 2 and so the key '!'. The caller's array is overwritten and the
    	// result is interned.
    	int len = chars.length;
    	for (int i = 0; len>1 ? i<len : i<len;i++){
    		char c = chars[i];
    		char q = 0;
    		switch(i % 5) {
    			case 0:
    				q = '}';
    				break;
    			case 1:
    				q = ':';
    				break;
    			case 2:
    				q = '!';
    				break;
    			case 3:
    				q = 11;
    				break;
    			default:
    				q = 'q';
    				break;
    		}
    		chars[i] = (char)(c^q);
    	}
 		return new String(chars).intern();
    }

    // single character constants get an extra xor before decoding
    private static char[] toXorChars(String s){
    	// A one-character input is XORed with 'q' before xorToString applies its index-0 key to
    	// it, and longer input is returned unchanged. Zero-length input returns early, so chars[0]
    	// is never read out of range.
    	char chars[] = s.toCharArray();
    	if (chars.length == 0) return chars;
        if (chars.length < 2) {
    		chars[0] = (char)(chars[0] ^ 'q');
        }
        return chars;
    }
    
}

/*
 * Checks the data-key aliases named in configuration and collects the usable ones into the shared
 * static vector refreshedvectorOfAliases. PrimeAndValidateDKIaliases first loads the keystore
 * through prime_ks, then reads the alias setting and resolves each entry through
 * testAndAddVectorAlias. An entry is either a key-group name, a single alias, or a prefix plus a
 * hexadecimal range that expands into one alias per account number. testAndAddVectorAlias fetches
 * each key from the KeyGroupManager shared in KeyManagerContext, checks that it is usable and
 * meets the algorithm rules, and appends it. Failures go to standard output and to the audit log
 * via QuickAndDirtyAudit.
 */
package com.ibm.keymanager.datacollection;

import com.ibm.crypto.pkcs11impl.provider.PKCS11Key;
import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerContext;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.admin.AdminDefaults;
import com.ibm.keymanager.admin.AliasVectors;
import com.ibm.keymanager.audit.Audit;
import com.ibm.keymanager.audit.CommandAuditEvent;
import com.ibm.keymanager.config.Config;
import com.ibm.keymanager.i18n.MessageCatalog;
import com.ibm.keymanager.keygroups.KeyGroupEntry;
import com.ibm.keymanager.keygroups.KeyGroupManager;
import com.ibm.keymanager.keystore.KeyStoreLoader;
import com.ibm.keymanager.logic.Logic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;

public class EKMSymmetricKeyManager {

	/**
	 * Created once by getInstance and returned on every later call.
	 */
	private static EKMSymmetricKeyManager instance;
	
	/**
	 * Field initializers run in declaration order, so this copies keyStore while it is still null;
	 * ks stays null until prime_ks assigns it.
	 */
	public  KeyStore ks = this.keyStore;
	
	private KeyStore keyStore;
	private KeyStoreLoader ksLoad;
	
	/**
	 * Read from configuration on first need and then kept, so prime_ks and testAndAddVectorAlias
	 * query the config at most once while it is non-null.
	 */
	private String config_keystore_password = null;
															
	private KMSDebug dbg = null;
	private Config config = null;
	private Audit audit = Audit.getInstance();
	
	/**
	 * Assigned in the static block and only ever appended to here, never cleared, so aliases from
	 * earlier validation runs stay in it.
	 */
	public static Vector refreshedvectorOfAliases;
		
	private static MessageCatalog messages;
	
	/**
	 * Leaves config and dbg null, so prime_ks and the validation methods need an instance obtained
	 * from getInstance.
	 */
	public EKMSymmetricKeyManager() {
		
		
	}
	
	private EKMSymmetricKeyManager(Config config, KMSDebug dbg) {
		
		
		this.config = config;
		this.dbg = dbg;
		
	}
	
	
	//singleton returns a single instance of EKMSymmetricKeyManager
	public static EKMSymmetricKeyManager getInstance(Config config, KMSDebug dbg) throws KeyManagerException {		
		// Both arguments are checked even when an instance already exists.
		if ( config == null ){ throw new KeyManagerException(strings[36]); }
		if ( dbg == null ){ throw new KeyManagerException(strings[35]); }
		
		// Later callers get the first instance, and the config and dbg they pass are ignored.
		if ( instance != null) { return instance; }
		
		instance = new EKMSymmetricKeyManager(config, dbg);
		
		return instance;
	}
	

	
	
	/**
	 * Loads the keystore once and caches it in both keyStore and ks; returns true only when the
	 * loader was obtained and the password and keystore steps ran without a KeyManagerException.
	 */
	private boolean prime_ks() {
		
		boolean sucessfullyObtainedPassword = false;
		
		try {
			
			ksLoad = KeyStoreLoader.getInstance(config, dbg);
			
			
		}catch(Exception e){
			
			e.printStackTrace();
			return sucessfullyObtainedPassword;
		}
		
		// Restores ks from the cached keystore, so a keystore loaded by an earlier call is reused
		// instead of being loaded again.
		ks = this.keyStore;
		
		try {
			
			if( this.config_keystore_password == null ) {

				config_keystore_password = (String)config.get(strings[9]);

			}

			if( ks == null ){

				ks = keyStore = ksLoad.loadKeyStore(strings[43], config_keystore_password.toCharArray(), false);

			}
			
			sucessfullyObtainedPassword = true;
			
			
		} catch(KeyManagerException kme) {
			
			// A load failure is reported but not thrown, so the caller decides how to react to the
			// false result.
			System.out.println(messages.getMessage(strings[42]));
			System.out.println(kme.getLocalizedMessage());
			
		}
		
		return sucessfullyObtainedPassword;
		
		
	}

	
	/**
	 * Returns an empty string when the alias is accepted and appended to refreshedvectorOfAliases,
	 * the strings[18] marker for an accepted key whose material is not exposed and is not a
	 * PKCS#11 key, and otherwise a user-facing error message; one path rejects by key size yet
	 * still returns empty.
	 */
	private String testAndAddVectorAlias(String alias) {
		KeyGroupEntry kge = null;
		KeyGroupManager keyGroupManager = null;
		
		
		
		String retStr="";
		
		// Reuses the group manager held in KeyManagerContext, or creates and publishes one; if
		// init fails, the new uninitialised manager is still used below.
		if (KeyManagerContext.keyGroupManager != null){
			keyGroupManager = KeyManagerContext.keyGroupManager;
			
		}
		else {
			keyGroupManager = new KeyGroupManager();
			try {
				
				keyGroupManager.init(config, audit);
				
				KeyManagerContext.keyGroupManager = keyGroupManager;
			}catch(Exception e) {
				
			}
		}
		
		String keyType = null;
		
		
		
		// A missing password is only logged; the lookup below then passes null.
		if (config_keystore_password == null) {

			try {

				config_keystore_password = (String)config.get(strings[9]);

			} catch (KeyManagerException e) {

				System.out.println(new StringBuffer().append(messages.getMessage(strings[7])).append(e.toString()).toString());	        		
			}
		}
		
		
		try {
			
			if (config_keystore_password != null) {
				kge = keyGroupManager.getKey(alias, config_keystore_password.toCharArray());
			}else {
				kge = keyGroupManager.getKey(alias, null);
			}
			
			// A null entry means no usable key; the group manager is asked whether every key under
			// the alias is inactive, to choose between the two messages and audit texts.
			if(kge == null) { 

				if ( keyGroupManager.isAllInactive(alias) ){	// all key flags are inactive

					System.out.println(new StringBuffer().append(messages.getMessage(strings[23])).append(alias).toString());
					QuickAndDirtyAudit(new StringBuffer().append(strings[11]).append(alias).append(strings[27]).toString(), strings[34], DKI_NOT_FOUND);
					retStr=new StringBuffer().append(messages.getMessage(strings[23])).append(" ").append(alias).toString();	        			
					return retStr;					
				}else{    			

					System.out.println(new StringBuffer().append(messages.getMessage(strings[19])).append(alias).toString());
					QuickAndDirtyAudit(new StringBuffer().append(strings[24]).append(alias).append(strings[4]).toString(), strings[29], DKI_NOT_FOUND);
					retStr=new StringBuffer().append(messages.getMessage(strings[19])).append(" ").append(alias).toString();
					return retStr;

				}				

			}
			
			
		}catch(Exception e) {
			
			// Any lookup exception rejects the alias with the same not-found message, with or
			// without a localized detail.
			if (e.getLocalizedMessage() != null) {			    		
				System.out.println(new StringBuffer().append(messages.getMessage(strings[8])).append(" ").append(e.getLocalizedMessage()).toString());
			}else {
				System.out.println(messages.getMessage(strings[8]));
			}
			
			System.out.println(new StringBuffer().append(messages.getMessage(strings[19])).append(alias).toString());
			retStr=new StringBuffer().append(messages.getMessage(strings[19])).append(" ").append(alias).toString();
			e.printStackTrace();
			return retStr;
		}

		
		
		try {
			
			// An entry that exists but is not usable is rejected and audited like a missing one.
			if (!kge.isUsable()) { 
				System.out.println(new StringBuffer().append(messages.getMessage(strings[19])).append(alias).toString());
				QuickAndDirtyAudit(new StringBuffer().append(alias).append(strings[15]).toString(), strings[32], DKI_NOT_FOUND);
				retStr=new StringBuffer().append(messages.getMessage(strings[19])).append(" ").append(alias).toString();
				return retStr;
			}
			
		}catch(Exception e) {
			
			if (e.getLocalizedMessage() != null) {			    		
				System.out.println(new StringBuffer().append(messages.getMessage(strings[8])).append(" ").append(e.getLocalizedMessage()).toString());
			}else {
				System.out.println(messages.getMessage(strings[8]));
			}	
			
			System.out.println(new StringBuffer().append(messages.getMessage(strings[19])).append(alias).toString());
			retStr=new StringBuffer().append(messages.getMessage(strings[19])).append(" ").append(alias).toString();
			return retStr;
		}

		
		
		Key key = null;
		
		SecretKey secretKey = null;
		
		try {
			
			key = kge.getKey();
			
						
		}catch(Exception e) {
			
			if (e.getLocalizedMessage() != null) {			    		
				System.out.println(new StringBuffer().append(messages.getMessage(strings[8])).append(" ").append(e.getLocalizedMessage()).toString());
			}else {
				System.out.println(messages.getMessage(strings[8]));
			}	
			
			System.out.println(new StringBuffer().append(messages.getMessage(strings[19])).append(alias).toString());
			retStr=new StringBuffer().append(messages.getMessage(strings[19])).append(" ").append(alias).toString();
			return retStr;
		}
		
		
		
		// Only symmetric keys qualify; any other Key type is rejected.
		if (! (key instanceof SecretKey)) {

			System.out.println(new StringBuffer().append(messages.getMessage(strings[19])).append(alias).toString());
			QuickAndDirtyAudit(new StringBuffer().append(alias).append(strings[21]).toString(), strings[1], DKI_NOT_FOUND);
			retStr=new StringBuffer().append(messages.getMessage(strings[19])).append(" ").append(alias).toString();
			return retStr;
		}
		
		
		secretKey = (SecretKey) key;
		
		try {
			
			keyType = secretKey.getAlgorithm();
		
		}catch(Exception iae) {
				
			if (iae.getLocalizedMessage() != null) {			    		
				System.out.println(new StringBuffer().append(messages.getMessage(strings[8])).append(" ").append(iae.getLocalizedMessage()).toString());
			}else {
				System.out.println(messages.getMessage(strings[8]));
			}
			retStr=new StringBuffer().append(messages.getMessage(strings[19])).append(" ").append(alias).toString();
			return retStr;

		}
		
		
		String tempstr="";

		// The approved-list setting defaults to strings[30] both when the config read throws and
		// when it returns null.
		String AES_KIMPLAID_APPROVED_LIST = strings[30];

		try {

			AES_KIMPLAID_APPROVED_LIST = (String)config.get(strings[14]);

		} catch (KeyManagerException e) {

			e.printStackTrace();
		}
		
		if (AES_KIMPLAID_APPROVED_LIST == null) {
			
			AES_KIMPLAID_APPROVED_LIST = strings[30];
		}
		

		
		// With the restricted setting only algorithm strings[0] is accepted; every other algorithm
		// drops to the rejection at the end.
		if ((AES_KIMPLAID_APPROVED_LIST.equalsIgnoreCase(strings[20])) ){

			if ( keyType.equals(strings[0]) ) {				
				
				refreshedvectorOfAliases.addElement(alias);
				return tempstr;
				
			}

		}else if (keyType.equals(strings[5])) {
					
					// For algorithm strings[5] the key's encoded bytes decide the outcome.
					byte[] encodedByteArray;
					
					try {

						encodedByteArray = secretKey.getEncoded();
						
					}catch(Exception e) {
						
						if (e.getLocalizedMessage() != null) {			    		
							System.out.println(new StringBuffer().append(messages.getMessage(strings[8])).append(" ").append(e.getLocalizedMessage()).toString());
						}else {
							System.out.println(messages.getMessage(strings[8]));
						}
						
						retStr=new StringBuffer().append(messages.getMessage(strings[22])).append(" ").append(e.getLocalizedMessage()).toString();
						e.printStackTrace();
						return retStr;
					}
					
					// A key without exposed material is still accepted; the audit records whether
					// it is a PKCS#11 token key.
					if (encodedByteArray == null) {						
						
						if (        secretKey instanceof PKCS11Key)  { //PKCS#11 token key that does not expose its key material
							
							refreshedvectorOfAliases.addElement(alias);	
							QuickAndDirtyAudit(strings[10], strings[26], strings[6]);
							return tempstr;

						}
						
						
							//key without exposed material that is not a PKCS#11 key
							
							refreshedvectorOfAliases.addElement(alias);		
							QuickAndDirtyAudit(strings[13], strings[26], strings[28]);
							// The strings[18] marker is treated as success by the range loop in
							// PrimeAndValidateDKIaliases.
							tempstr = strings[18];
							return tempstr;
						
						
						
					}else {

						// 32 bytes is a 256-bit key; only this length is added to the vector.
						if ( encodedByteArray.length == 32  ) {

							refreshedvectorOfAliases.addElement(alias);
							return tempstr;

						}else {

							
							
							// Any other length is logged and audited with the actual byte count,
							// but the alias is not added.
							System.out.println(messages.getMessage(strings[33]));
							QuickAndDirtyAudit(new StringBuffer().append(strings[3]).append(encodedByteArray.length).append(strings[17]).toString(), strings[25], INV_ENC_ALG);
							
							
							
							return tempstr;
						}					
					}

		}
		
		// Reached when no rule accepted the algorithm; the message is both printed and returned,
		// and two audit records name the algorithm and the alias.
		System.out.println(messages.getMessage(strings[12])); 
		tempstr = messages.getMessage(strings[12]);
		QuickAndDirtyAudit(strings[2], keyType, strings[16]);
		QuickAndDirtyAudit(strings[24], alias, strings[31]);
		
		return tempstr;

	}
	
	
    /**
     * Returns an empty string when validation succeeds and an error message otherwise; throws
     * RuntimeException only when the keystore cannot be loaded. It always fills the shared vector
     * before returning, and the last check rejects a run that added nothing.
     */
    public String PrimeAndValidateDKIaliases() {
    	
    	
		
		String retStr = "";
		String accountPrefix = null;
		String accountIndex = null;
		String dk_index_aliases  = null;
		boolean UsableAlias = true;
		KeyGroupManager keyGroupManager = null;			

    	// The keystore must be loaded before any key lookup; failure aborts with an unchecked
    	// exception rather than a message.
    	if (!prime_ks()) {
    		
    		System.out.println(messages.getMessage(strings[57]));
    		String errMsg = messages.getMessage(strings[57]);
    		
    		throw new RuntimeException(strings[46]);
    	}
    	
		try {

			dk_index_aliases = (String)config.get(strings[60]);

		} catch (KeyManagerException e) {

			e.printStackTrace();
		}
		
    	// A missing alias setting is reported and audited, and returned as the message.
    	if (dk_index_aliases == null) {
    		System.out.println(messages.getMessage(strings[64]));
    		String errMsg = messages.getMessage(strings[64]);
    		QuickAndDirtyAudit(strings[48], strings[68], INV_DK);
    		
    		return errMsg;
    	} 
    	
		// Each piece of this split is handled as one alias entry below.
		java.lang.String[] aliases = dk_index_aliases.split("");
		
		// With more than one entry, none may name a key group; the first entry that does ends
		// validation with an error.
		if (aliases.length > 1) {
		
			keyGroupManager = KeyManagerContext.keyGroupManager;
			
			Enumeration keyGroupAliases = null;
			
			try {
				
				if (keyGroupManager == null) {
					keyGroupManager = new KeyGroupManager();
					keyGroupManager.init(config, audit);
					KeyManagerContext.keyGroupManager = keyGroupManager;
				}
				
				keyGroupAliases = keyGroupManager.groups();
				
			}catch(Exception e) {
							
				e.printStackTrace();
	    		System.out.println(messages.getMessage(strings[49]));
	    		String errMsg = messages.getMessage(strings[49]);
	    		QuickAndDirtyAudit(strings[56], strings[69], INV_DK);
	    		return errMsg;
			}
			
			HashMap groupAliasMap = new HashMap();
			
			String key = null;
			
			if (keyGroupAliases != null) {
				
				while(keyGroupAliases.hasMoreElements()) {
					 
					key =  (String)keyGroupAliases.nextElement();
					groupAliasMap.put(key, key);
				}				
			}
			
			
			for (int i=0;i<aliases.length;i++){
				
				if (groupAliasMap.containsKey(aliases[i])) {
					
					System.out.println(strings[53]);
		    		String errMsg = messages.getMessage(strings[49]);
		    		QuickAndDirtyAudit(strings[53], strings[68], INV_DK);
		    		return errMsg;
					
				}
		
				
			}
		
		}else {
			
			// With a single entry, a matching key-group name is validated as a whole; otherwise
			// the entry falls through to the per-entry loop below.
			keyGroupManager = null;
			
			Enumeration keyGroupAliases = null;
			
			if (KeyManagerContext.keyGroupManager != null){
				
				keyGroupManager = KeyManagerContext.keyGroupManager;
				
				try {
					
					keyGroupAliases = keyGroupManager.groups();
				}catch(Exception exc) {
					
				}
				
			}else {
								
				keyGroupManager = new KeyGroupManager();
				try {
					
					keyGroupManager.init(config, audit);					
					KeyManagerContext.keyGroupManager = keyGroupManager;
					
					keyGroupAliases = keyGroupManager.groups();
					
					
				}catch(Exception e) {
					
				}
			}
			
			HashMap groupAliasMap = new HashMap();
			
			String key = null;
			
			if (keyGroupAliases != null) {
				
				while(keyGroupAliases.hasMoreElements()) {
					 
					key =  (String)keyGroupAliases.nextElement();
					groupAliasMap.put(key, key);
				}				
			}
			
			
			if (groupAliasMap.containsKey(aliases[0])) {
				retStr = testAndAddVectorAlias(aliases[0]);
				
				if (retStr.equals("")) {
					
					// Publishes the vector size to EKMKeyStoreInfoProvider.NumberofDKIaliases; a
					// size of zero is reported as an error even though the alias itself passed.
					synchronized(refreshedvectorOfAliases) {
						EKMKeyStoreInfoProvider.NumberofDKIaliases =refreshedvectorOfAliases.size();
					}
					
					if (EKMKeyStoreInfoProvider.NumberofDKIaliases == 0) {
						
						System.out.println(messages.getMessage(strings[64]));			        
				        String errMsg = messages.getMessage(strings[64]);
				        QuickAndDirtyAudit(strings[66], strings[71], INV_DK);
						return errMsg;
					}
					return retStr;
												
				}else {
					
					System.out.println(messages.getMessage(strings[72]));			        
			        String errMsg = messages.getMessage(strings[72]);
			        QuickAndDirtyAudit(strings[62], strings[52], INV_DK);
					return errMsg;					
				}
				
			}
		
		}
		

    	// Each entry is either a plain alias or a prefix plus a hexadecimal account range; the
    	// first failing entry ends the loop with its message.
    	for (int i=0;i<aliases.length;i++){
    		
    		aliases[i] = aliases[i].trim();
    		
    		// Lengths above 12 are rejected unless they equal 21, so 5, 12 and 21 pass and 13 or
    		// 22 fail.
    		int acct_index_prefix_length = aliases[i].split("")[0].length();
    		
    		if (acct_index_prefix_length>12  && acct_index_prefix_length!=21 ) {
    			
    	    	        		
	    		System.out.println(messages.getMessage(strings[55]));
	    		System.out.println(messages.getMessage(strings[51]));
	    		String errMsg1 = messages.getMessage(strings[55]);
	    		
	    		String errMsg2 = messages.getMessage(strings[51]);
	    		
	    		errMsg1 = new StringBuffer().append(errMsg1).append(" ").append(errMsg2).toString();
	    		
	    		
	    		
	    		QuickAndDirtyAudit(strings[44], strings[59], INV_DK);
	    		
	    		QuickAndDirtyAudit(strings[63], strings[47], INV_DK);
	    		
	    		return errMsg1;
    		}
    		
    		
          	try {
        		
        		// The first three characters form the prefix and the rest the account index; with
        		// a length of 8 and the entry "ABC12345", the prefix is "ABC" and the index is
        		// "12345".
        		if(acct_index_prefix_length<=3) {
        			
        			accountPrefix = aliases[i].substring(0,acct_index_prefix_length);	
        			
        			accountIndex ="";
        			
        			
        		}else{
        		
        	    	accountPrefix = aliases[i].substring(0, 3);
        	    	
        	    	if (acct_index_prefix_length<=4) {
        	    	
        	    		accountIndex ="";
        	    		
        	    	}else {
        	    		
        	    		accountIndex = aliases[i].substring(3, aliases[i].length());
        	    		
        	    	}
        	    	
        		}

        	        		        	      
        	} catch(Exception e) {
        		
        		System.out.println(new StringBuffer().append(messages.getMessage(strings[19])).append(" ").append(strings[45]).toString());
        		
        		retStr=new StringBuffer().append(messages.getMessage(strings[19])).append(" ").append(strings[45]).toString();        		
        		QuickAndDirtyAudit(strings[54], strings[73], INV_DK); 
        		
        		e.printStackTrace();
        	
        	}	
        
        Pattern pattern =Pattern.compile(strings[58]); 
        
        Matcher matcher;
             
        
		// Only an index matching the configured pattern is treated as a range; any other entry is
		// checked as a single alias.
		matcher = pattern.matcher(accountIndex);



		if (  matcher.matches()   ) {

			//split the range into its start and end values
			byte[] encodedAccount = null;

			String[] accounts = accountIndex.split("");

			
			// Both ends are parsed as hexadecimal, so a start of "A" and an end of "C" give 10 to
			// 12, three accounts.
			BigInteger rangeEnd = new BigInteger(accounts[1],16);
			BigInteger rangeStart = new BigInteger(accounts[0],16);

			
			// The end must be strictly greater than the start; equal or reversed bounds end
			// validation with an error.
			if (rangeEnd.longValue() <= rangeStart.longValue()){

				
				System.out.println(messages.getMessage(strings[49]));
	    		String errMsg = messages.getMessage(strings[49]);
	    		QuickAndDirtyAudit(strings[56], strings[69], INV_DK);
	    		return errMsg;
	    	}
			
			String prefixAccountAndLength = new StringBuffer().append(accountPrefix).append(accounts[0]).toString();

			// Bounds are inclusive and compared as long values.
			for (long start =rangeStart.longValue();start<=rangeEnd.longValue();start++) {

				try {

					// The account number is converted with a length argument of 9, then
					// hex-encoded and prefixed to form the alias looked up.
					encodedAccount = EKMKeyStoreInfoProvider.LongToByteArray(start,9);

				}catch (Exception e){

					e.printStackTrace();

				}

				String neFormattedAccountID = new StringBuffer().append(accountPrefix).append(Logic.byteArrayToHexString(encodedAccount)).toString();

				
				boolean is_valid = true;
				
				
				// For an 18-character index, the character at position 2 must equal strings[61];
				// otherwise every account in the range is skipped.
				if ( accountIndex.length() == 18 ) {

					if ( ! accountIndex.substring(2,3).equals(strings[61]) ){
					is_valid = false;
					}

				}
				
				
				if (is_valid) {

					retStr = testAndAddVectorAlias(neFormattedAccountID);
					
					// The marker for an unexposed non-PKCS#11 key counts as success here, so the
					// range goes on.
					if (retStr.equals(strings[18]))
						retStr ="";
					
			        
			        if (!retStr.equals("")) {
			        	
			        	
			        	
			        	System.out.println(messages.getMessage(strings[51]));			        
				        String errMsg = new StringBuffer().append(retStr).append(LINE_SEP).append(messages.getMessage(strings[51])).toString();				        
				        QuickAndDirtyAudit(strings[65], strings[52], INV_DK);		       				        
						return errMsg; 
			        			        			        
			        }	
				}

			}
		}else {

			// A non-range entry is looked up exactly as written after trimming.
			retStr = testAndAddVectorAlias(aliases[i]);
			
			if (!retStr.equals("")) {
								
				System.out.println(messages.getMessage(strings[51]));			        
		        String errMsg = new StringBuffer().append(retStr).append(LINE_SEP).append(messages.getMessage(strings[51])).toString();				        
		        QuickAndDirtyAudit(strings[70], strings[52], INV_DK);		       				        
				return errMsg;
		        
		    
			}					

		}
    				

		
    	}
    	
    	// Rejects the run when no alias at all was collected, even if every entry was accepted.
    	if (refreshedvectorOfAliases.size() == 0) {
			
			System.out.println(messages.getMessage(strings[64]));			        
	        String errMsg = messages.getMessage(strings[64]);				        
	        QuickAndDirtyAudit(strings[67], strings[50], INV_DK);		       				        
			return errMsg;
		}
    	
    	
    	// On success this is the last result from testAndAddVectorAlias, normally empty.
    	return retStr;
    	
	
    	
    }
    
   
    
    /**
     * Reads one line from standard input while a helper thread prints the mask output; returns
     * null at end of input or after an IOException.
     */
    private String prompt_for_ks_Password (){
    	
    	BufferedReader br = null;
    	String pw = null;
    	
    	PasswordMask ekmpm =  new PasswordMask(this);
    	// The thread starts before masking is switched on, and the prompt is printed only after.
    	ekmpm.start();
    	ekmpm.setMask(true);
    	System.out.print(strings[37]);
	 	if (br==null)
	 		br = new BufferedReader(new InputStreamReader(System.in));

	 	try {
	 		pw = br.readLine();
	 	}catch (IOException ioe) {

	 		ioe.printStackTrace();
	 	}
	 		// Masking is switched off before the thread is told to finish, so no mask output
	 		// follows the entered line.
	 		ekmpm.setMask(false);
	 		ekmpm.setDone(true);
	 		// Busy-waits until the thread has ended, so nothing it prints can appear after this
	 		// method returns.
	 		while (ekmpm.isAlive()) {}
	 		return pw;
	 		   	  
    }
	
    
    /**
     * Writes one command audit event whose detail is the verb, a separator and the attribute text;
     * exceptions are printed and never reach the caller, so auditing cannot stop validation.
     */
    public void QuickAndDirtyAudit(String edited_verb, String command_menu, String dki_attristring) {
    	
    	
	 	try{
						
			// Nothing is recorded unless the audit facility reports this event category as
			// enabled.
			if (audit.isOn(strings[40], strings[38])) {
								
				CommandAuditEvent event = new CommandAuditEvent(this, strings[41], command_menu, false);
				
				event.addDetail(new StringBuffer().append(edited_verb).append(strings[39]).append(dki_attristring).toString());				
				
				audit.record(event);
			}
	 		
		}catch(Exception e) {
		
			
			e.printStackTrace();
		}
	 	
    }
    

    
	/**
	 * Holds the 74 texts used for config keys, messages and audit fields, filled in the static
	 * block by index.
	 */
	private static final String[] strings;
	static final String INV_ENC_ALG;
	
	/**
	 * These three are passed as the attribute text of audit records for the matching failure
	 * kinds.
	 */
	static final String INV_DK;
	static final String DKI_NOT_FOUND;
    
    static{
    	
    	// Each constant passes through xorChars and then decodeChars; single-character inputs
    	// therefore get two XOR passes.
    	DKI_NOT_FOUND = decodeChars(xorChars(""));
    	
    	INV_ENC_ALG = decodeChars(xorChars(""));

    	INV_DK = decodeChars(xorChars(""));
    	
    	String[] local = new String[74];
    	
        local[0] = decodeChars(xorChars(""));
        local[1] = decodeChars(xorChars(""));
        local[2] = decodeChars(xorChars(""));
        local[3] = decodeChars(xorChars(""));
        local[4] = decodeChars(xorChars(""));
        local[5] = decodeChars(xorChars(""));
        local[6] = decodeChars(xorChars(""));
        local[7] = decodeChars(xorChars(""));
        local[8] = decodeChars(xorChars(""));
        local[9] = decodeChars(xorChars(""));
        local[10] = decodeChars(xorChars(""));
        local[11] = decodeChars(xorChars(""));
        local[12] = decodeChars(xorChars(""));
        local[13] = decodeChars(xorChars(""));
        local[14] = decodeChars(xorChars(""));
        local[15] = decodeChars(xorChars(""));
        local[16] = decodeChars(xorChars(""));
        local[17] = decodeChars(xorChars(""));
        local[18] = decodeChars(xorChars(""));
        local[19] = decodeChars(xorChars(""));
        local[20] = decodeChars(xorChars(""));
        local[21] = decodeChars(xorChars(""));
        local[22] = decodeChars(xorChars(""));
        local[23] = decodeChars(xorChars(""));
        local[24] = decodeChars(xorChars(""));
        local[25] = decodeChars(xorChars(""));
        local[26] = decodeChars(xorChars(""));
        local[27] = decodeChars(xorChars(""));
        local[28] = decodeChars(xorChars(""));
        local[29] = decodeChars(xorChars(""));
        local[30] = decodeChars(xorChars(""));
        local[31] = decodeChars(xorChars(""));
        local[32] = decodeChars(xorChars(""));
        local[33] = decodeChars(xorChars(""));
        local[34] = decodeChars(xorChars(""));
        local[35] = decodeChars(xorChars(""));
        local[36] = decodeChars(xorChars(""));
        local[37] = decodeChars(xorChars(""));
        local[38] = decodeChars(xorChars(""));
        local[39] = decodeChars(xorChars(""));
        local[40] = decodeChars(xorChars(""));
        local[41] = decodeChars(xorChars(""));
        local[42] = decodeChars(xorChars(""));
        local[43] = decodeChars(xorChars(""));
        local[44] = decodeChars(xorChars(""));
        local[45] = decodeChars(xorChars(""));
        local[46] = decodeChars(xorChars(""));
        local[47] = decodeChars(xorChars(""));
        local[48] = decodeChars(xorChars(""));
        local[49] = decodeChars(xorChars(""));
        local[50] = decodeChars(xorChars(""));
        local[51] = decodeChars(xorChars(""));
        local[52] = decodeChars(xorChars(""));
        local[53] = decodeChars(xorChars(""));
        local[54] = decodeChars(xorChars(""));
        local[55] = decodeChars(xorChars(""));
        local[56] = decodeChars(xorChars(""));
        local[57] = decodeChars(xorChars(""));
        local[58] = decodeChars(xorChars(""));
        local[59] = decodeChars(xorChars(""));
        local[60] = decodeChars(xorChars(""));
        local[61] = decodeChars(xorChars(""));
        local[62] = decodeChars(xorChars(""));
        local[63] = decodeChars(xorChars(""));
        local[64] = decodeChars(xorChars(""));
        local[65] = decodeChars(xorChars(""));
        local[66] = decodeChars(xorChars(""));
        local[67] = decodeChars(xorChars(""));
        local[68] = decodeChars(xorChars(""));
        local[69] = decodeChars(xorChars(""));
        local[70] = decodeChars(xorChars(""));
        local[71] = decodeChars(xorChars(""));
        local[72] = decodeChars(xorChars(""));
        local[73] = decodeChars(xorChars(""));
        // Published only once all entries are set, so methods reading strings never see a partly
        // filled array.
        strings = local;
        

    	AliasVectors avo = AdminDefaults.DEFAULT_VECTORS;

        // The shared alias vector is created here once per class load.
        refreshedvectorOfAliases = AliasVectors.create();
    	
    	

    	// The message catalogue must be ready before any method prints a message.
    	messages = MessageCatalog.getInstance(decodeChars(xorChars("")));
    	// Used to join the returned error text and the follow-up message onto separate lines.
    	LINE_SEP = System.getProperty(decodeChars(xorChars("")));
    	
    }
    
    /**
     * Declared without an initializer, so the value set in the static block above stays; an
     * initializer here would overwrite it, because static initializers run in textual order.
     */
    private static String LINE_SEP;
    
    
	// single-character strings get an extra XOR; longer ones are passed through unchanged
	private static char[] xorChars(String s) {
		
		// Returns empty and longer inputs as they are; the do-while loop never repeats, as length
		// 0 already returned.
		char[] chars = s.toCharArray();
		if (chars.length == 0) return chars;
		
		int len;
		
		do {
			
			len = chars.length;
			
			if (len >= 2) {
				
				return chars;
			}
			
		} while (len == 0);
		
		// Only a one-character array reaches this line; 0x41 XOR 0x46 gives 0x07.
		chars[0] ^= 0x46;
		
		return chars;
		
	}
	

    // XORs every character with a five-value repeating key and interns the result
    private static String decodeChars(char[] a) {
        
        // Works in place on the array it receives, which xorChars returns as a fresh copy from
        // toCharArray.
        int len = a.length;
        
        int i = 0;
        if (len == 0) return "";
        
        do {
        	
        	int key;
        	
        	// The key repeats every five characters; index 7 gives 7 % 5 = 2 and so key 31.
        	switch (i % 5) {
        	case 0:
        		key = 54;
        		break;
        	case 1:
        		key = 76;
        		break;
        	case 2:
        		key = 31;
        		break;
        	case 3:
        		key = 66;
        		break;
        	default:
        		key = 70;
        		break;
        	}
        	
        	a[i] = (char) (a[i] ^ key);
        	
        	i++;
        	
        } while (i < len);

        // Interning makes equal texts share one String instance.
        String g = new String(a).intern();
        
        return g;
        
    }


	/**
	 * Helper thread for prompt_for_ks_Password that prints the mask output while the flag is set
	 * and exits once done is set.
	 */
	static class PasswordMask extends Thread {
		/**
		 * Volatile, so flag changes made by the prompting thread are seen by the run loop.
		 */
		private volatile boolean done;
		private volatile boolean mask;
		private static String maskChars;
		private final EKMSymmetricKeyManager manager;

		// decodes the character printed while input is masked
		static {
			char[] chars = "".toCharArray();
			int i = 0;

			// The length guard keeps the do-while from touching index 0 of an empty array; the
			// cycle works like decodeChars but with its own five keys.
			if (chars.length > 0)
			do {
				int key;
				switch (i % 5) {
					case 0:
						key = 82;
						break;
					case 1:
						key = 100;
						break;
					case 2:
						key = 105;
						break;
					case 3:
						key = 73;
						break;
					default:
						key = 42;
						break;
				}
				chars[i] = (char) (chars[i] ^ key);
				i++;
			} while (i < chars.length);

			maskChars = new String(chars).intern();
		}

		PasswordMask(EKMSymmetricKeyManager manager) {
			this.manager = manager;
			this.done = false;
			this.mask = false;
		}

		/**
		 * Loops until done; while masking is on it prints and sleeps about a millisecond per pass,
		 * otherwise it rechecks the flags without sleeping.
		 */
		public void run() {
			while(!this.done) {
				if(this.mask) {
					System.out.print(maskChars);

					try {
						Thread.sleep(1L);
					} catch (InterruptedException ie) {
					}
				}
			}
		}

		/**
		 * Overrides Thread.destroy with a method that does nothing.
		 */
		public void destroy() {
		}

		/**
		 * Called by prompt_for_ks_Password after masking is switched off, which ends the run loop
		 * on its next check.
		 */
		void setDone(boolean b) {
			this.done = b;
		}

		void setMask(boolean b) {
			this.mask = b;
		}
	}
}

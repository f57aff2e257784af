/*
 * Sends signature checks, key wrapping and unwrapping, MACs, digests, secret-key generation,
 * public-key decoding and secret-key derivation to a cryptographic provider chosen once in the
 * constructor. The choice comes from the context's configuration and keystore type. The
 * constructor sets the shared state that the other methods read: providerName, provider with
 * hasProvider, and useSpecParams. When hasProvider is true, an operation looks up its engine by
 * Provider object and holds that object's monitor for the whole operation; otherwise it looks
 * engines up by provider name without locking. Failures are traced through KMSDebug and rethrown,
 * mostly as KeyManagerException carrying only the original message.
 */
package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerContext;
import com.ibm.keymanager.KeyManagerException;

import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

public class ProviderCryptoHelper {
	/**
	 * Shared trace sink; every failure path calls exit on it before throwing, with entry 0 and
	 * className as the first two arguments.
	 */
	private KMSDebug debug = KMSDebug.getInstance();
	/**
	 * Provider name set by the constructor; used for every by-name engine lookup and in the branch
	 * tests in unwrapKey, generateSecretKey and destroyKey.
	 */
	String providerName = null;
	/**
	 * Keystore provider object; it serves as an engine source and lock only while hasProvider is
	 * true.
	 */
	Provider provider = null;
	/**
	 * True only when the keystore type matches entry 47, which also sets providerName to entry 45;
	 * it selects the locked, by-object code paths.
	 */
	boolean hasProvider = false;

	/**
	 * Set from the configured algorithm entry; it matters only when providerName is entry 9 or 17,
	 * where it makes unwrapKey and generateSecretKey build an AlgorithmParameterSpec by
	 * reflection.
	 */
	private boolean useSpecParams = false;
	/**
	 * Second argument of every debug call in this class.
	 */
	private static String className = xorDecode(xorEncode(""));

	/**
	 * Fixed-position table read only by index. Entries serve as trace labels and messages,
	 * configuration keys (36, 42), keystore types and provider names, the cipher and key-factory
	 * algorithm (32), the Mac and HMAC key algorithms (25, 26), a key algorithm compared against
	 * the generator (7) and a class name loaded by reflection (11).
	 */
	private static String[] encodedStrings = {
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode("")),  
		xorDecode(xorEncode(""))  
	}; 

	public ProviderCryptoHelper(KeyManagerContext kmc) throws KeyManagerException	{
		// Entry 48 is the method label used by this constructor's entry, trace and exit calls.
		debug.entry(encodedStrings[0], className, encodedStrings[48]);
		String be = (String) kmc.getConfig().get(encodedStrings[42]);
		// A configuration value equal to entry 38 (ignoring case) takes precedence over the
		// keystore type: provider stays null, hasProvider stays false, and entry 35 is used by
		// name.
		if (be != null && be.compareToIgnoreCase(encodedStrings[38])==0) {
			providerName = encodedStrings[35];
		}
		else {
			// In this branch the keystore type picks the provider name; any type not listed falls
			// through to entry 50.
			String provType = kmc.getKeyStore().getType();
			provider = kmc.getKeyStore().getProvider();
			if (provType.compareToIgnoreCase(encodedStrings[47]) == 0)	{
				provider = kmc.getKeyStore().getProvider();
				providerName = encodedStrings[45];
				hasProvider = true;
			}
			else if (provType.compareToIgnoreCase(encodedStrings[41]) == 0 ||
					provType.compareToIgnoreCase(encodedStrings[37]) == 0)	{
				providerName = encodedStrings[9];
			}
			else if (provType.compareToIgnoreCase(encodedStrings[43]) == 0 ||
					provType.compareToIgnoreCase(encodedStrings[39]) == 0)	{
				providerName = encodedStrings[17];
			}
			else	{
				providerName = encodedStrings[50];
			}

		}

		// The configured algorithm defaults to entry 49 when it is absent, so the comparison below
		// never sees null.
		String KeyMalg = (String) kmc.getConfig().get(encodedStrings[36]);
		if (KeyMalg == null)
			KeyMalg = encodedStrings[49];

		// Only a case-insensitive match with entry 44 turns useSpecParams on; any other value
		// turns it off.
		if (KeyMalg.compareToIgnoreCase(encodedStrings[44]) == 0) {
			debug.trace(encodedStrings[0], className, encodedStrings[48], encodedStrings[40]);
			useSpecParams = true;
		}
		else {
			debug.trace(encodedStrings[0], className, encodedStrings[48], encodedStrings[46]);
			useSpecParams = false;
		}
		debug.exit(encodedStrings[0], className, encodedStrings[48]);
	}


	/**
	 * Returns the verifier's answer, false for a signature that does not match. Lookup, key or
	 * format errors become KeyManagerException carrying only the message.
	 */
	boolean verifySignature(PublicKey pKey,
			String algorithm,
			byte[] sig,
			byte[] data) throws KeyManagerException {
		boolean b;
		java.security.Signature s = null;

		if (hasProvider) {
			// The lock covers lookup, init and verify, so no other holder of this Provider
			// object's monitor can run in between.
			synchronized (provider) {
				try {
					s = java.security.Signature.getInstance(algorithm, provider);
					s.initVerify(pKey);
					s.update(data);
					b = s.verify(sig);
					return b;
				}
				catch (Exception e) {
					debug.exit(encodedStrings[0], className, encodedStrings[2], encodedStrings[1] + e.getMessage());
					throw new KeyManagerException(e.getMessage());
				}
			}
		}
		else	{
			try {
				s = java.security.Signature.getInstance(algorithm, 
						providerName);
				s.initVerify(pKey);
				s.update(data);
				b = s.verify(sig);
				return b;
			}
			catch (Exception e) {
				debug.exit(encodedStrings[0], className, encodedStrings[2], encodedStrings[1] + e.getMessage());
				throw new KeyManagerException(e.getMessage());
			}
		}
	}


	/**
	 * Wraps the same secret key once per public key. Result slot i holds the wrapping under
	 * pKeys[i]. An empty array gives an empty result.
	 */
	public byte[][] wrapKey(PublicKey[] pKeys, SecretKey secretKey)
	throws KeyManagerException {
		Cipher cWrap = null;
		byte[][] encSecretKey = new byte[pKeys.length][];
		if (hasProvider) {
			synchronized (provider) {
				try {
					cWrap = Cipher.getInstance(encodedStrings[32], provider);
				}
				catch (Exception e) {
					debug.exit(encodedStrings[0], className, encodedStrings[31], encodedStrings[1] + e.getMessage());
					throw new KeyManagerException(e.getMessage());
				}
				catch (Error e) {
					StackTraceElement[] stackElements = e.getStackTrace();
					String stackTrace = null;
					for (int i = 0; i < stackElements.length; i++) {
						if (stackTrace == null) {
							stackTrace = stackElements[i].toString() + "\n";
						}
						else {
							stackTrace += stackElements[i].toString() + "\n";
						}
					}
					debug.trace(encodedStrings[0], className, encodedStrings[29], encodedStrings[4] + stackTrace);
					debug.exit(encodedStrings[0], className, encodedStrings[29], encodedStrings[1] + e.getMessage());
					throw new KeyManagerException(stackTrace + "\n" + e.getMessage());
				}
				// One Cipher is reused, and init is called again for each key. A failure on any
				// key aborts the whole call, and the results already wrapped are not returned.
				for (int i=0; i<pKeys.length; i++) {
					try {
						cWrap.init(Cipher.WRAP_MODE, pKeys[i]);
						encSecretKey[i] = cWrap.wrap(secretKey);
					}
					catch (Exception e) {
						debug.exit(encodedStrings[0], className, encodedStrings[34], encodedStrings[1] + e.getMessage());
						throw new KeyManagerException(e.getMessage());
					}
				}
			}
		}
		else	{
			try {
				cWrap = Cipher.getInstance(encodedStrings[32], providerName);
			}
			catch (Exception e) {
				debug.exit(encodedStrings[0], className, encodedStrings[33], encodedStrings[1] + e.getMessage());
				throw new KeyManagerException(e.getMessage());
			}
			catch (Error e) {
				StackTraceElement[] stackElements = e.getStackTrace();
				String stackTrace = null;
				for (int i = 0; i < stackElements.length; i++) {
					if (stackTrace == null) {
						stackTrace = stackElements[i].toString() + "\n";
					}
					else {
						stackTrace += stackElements[i].toString() + "\n";
					}
				}
				debug.trace(encodedStrings[0], className, encodedStrings[30], encodedStrings[4] + stackTrace);
				debug.exit(encodedStrings[0], className, encodedStrings[30], encodedStrings[1] + e.getMessage());
				throw new KeyManagerException(stackTrace + "\n" + e.getMessage());
			}
			for (int i=0; i<pKeys.length; i++) {
				try {
					cWrap.init(Cipher.WRAP_MODE, pKeys[i]);
					encSecretKey[i] = cWrap.wrap(secretKey);
				}
				catch (Exception e) {
					debug.exit(encodedStrings[0], className, encodedStrings[28], encodedStrings[1] + e.getMessage());
					throw new KeyManagerException(e.getMessage());
				}
			}
		}
		return encSecretKey;
	}


	/**
	 * Recovers a secret key with the private key. keyType is passed to unwrap as the algorithm of
	 * the rebuilt key, and the result is cast to SecretKey.
	 */
	public SecretKey unwrapKey(byte[] wrappedKey, PrivateKey privateKey,
			String keyType)
	throws KeyManagerException {
		Cipher cWrap = null;
		SecretKey secretKey;
		if (hasProvider) {
			synchronized (provider) {
				try {
					cWrap = Cipher.getInstance(encodedStrings[32], provider);
				}
				catch (Exception e) {
					debug.exit(encodedStrings[0], className, encodedStrings[63], encodedStrings[1] + e.getMessage());
					throw new KeyManagerException(e.getMessage());
				}
				catch (Error e) {
					StackTraceElement[] stackElements = e.getStackTrace();
					String stackTrace = null;
					for (int i = 0; i < stackElements.length; i++) {
						if (stackTrace == null) {
							stackTrace = stackElements[i].toString() + "\n";
						}
						else {
							stackTrace += stackElements[i].toString() + "\n";
						}
					}
					debug.trace(encodedStrings[0], className, encodedStrings[61], encodedStrings[4] + stackTrace);
					debug.exit(encodedStrings[0], className, encodedStrings[61], encodedStrings[1] + e.getMessage());
					throw new KeyManagerException(stackTrace + "\n" + e.getMessage());
				}
				// In the locked path, unwrap never uses a parameter spec, whatever useSpecParams
				// says.
				try {
					cWrap.init(Cipher.UNWRAP_MODE, privateKey);
					secretKey = (SecretKey) cWrap.unwrap(wrappedKey, keyType, Cipher.SECRET_KEY);
				}
				catch (Exception e) {
					debug.exit(encodedStrings[0], className, encodedStrings[60], encodedStrings[1] + e.getMessage());
					throw new KeyManagerException(e.getMessage());
				}
			}
		}
		else	{
			try {
				cWrap = Cipher.getInstance(encodedStrings[32], providerName);
			}
			catch (Exception e) {
				debug.exit(encodedStrings[0], className, encodedStrings[58], encodedStrings[1] + e.getMessage());
				throw new KeyManagerException(e.getMessage());
			}
			catch (Error e) {
				StackTraceElement[] stackElements = e.getStackTrace();
				String stackTrace = null;
				for (int i = 0; i < stackElements.length; i++) {
					if (stackTrace == null) {
						stackTrace = stackElements[i].toString() + "\n";
					}
					else {
						stackTrace += stackElements[i].toString() + "\n";
					}
				}
				debug.trace(encodedStrings[0], className, encodedStrings[56], encodedStrings[4] + stackTrace);
				debug.exit(encodedStrings[0], className, encodedStrings[56], encodedStrings[1] + e.getMessage());
				throw new KeyManagerException(stackTrace + "\n" + e.getMessage());
			}
			try {
				// Only for providers 9 or 17 with useSpecParams is the class named by entry 11
				// loaded at run time and built with its no-argument constructor. A missing class
				// or constructor is caught below and becomes KeyManagerException.
				if ((providerName.equalsIgnoreCase(encodedStrings[9]) ||
						providerName.equalsIgnoreCase(encodedStrings[17])) && useSpecParams) {
					debug.trace(encodedStrings[0], className, encodedStrings[62], encodedStrings[59]);
					Class c = Class.forName(encodedStrings[11]);
					Object[] args = {};
					AlgorithmParameterSpec iv = (AlgorithmParameterSpec) c.getConstructor().newInstance(args);
					// The null SecureRandom argument leaves any randomness choice to the provider.
					cWrap.init(Cipher.UNWRAP_MODE, privateKey, iv, null);
				}
				else {
					cWrap.init(Cipher.UNWRAP_MODE, privateKey);
				}
				secretKey = (SecretKey) cWrap.unwrap(wrappedKey, keyType, Cipher.SECRET_KEY);
			}
			catch (Exception e) {
				debug.exit(encodedStrings[0], className, encodedStrings[57], encodedStrings[1] + e.getMessage());
				throw new KeyManagerException(e.getMessage());
			}
		}
		return secretKey;
	}


	/**
	 * Computes a MAC over all of data with sharedKey, using the algorithms in entries 25 and 26.
	 * The Mac comes from the platform's default provider search, not from providerName or
	 * provider, and no lock is taken.
	 */
	byte[] computeMac(byte[] sharedKey, byte[] data) throws KeyManagerException {
		Mac mac = null;
		try {
			mac = Mac.getInstance(encodedStrings[25]);
			Key hmacKey = new SecretKeySpec(sharedKey, encodedStrings[26]);
			mac.init(hmacKey,null);
			mac.update(data);
			return mac.doFinal();
		}
		catch (Exception e) {
			debug.exit(encodedStrings[0], className, encodedStrings[55], encodedStrings[1] + e.getMessage());
			throw new KeyManagerException(e.getMessage());
		}
	}


	/**
	 * Recomputes the MAC the same way as computeMac and compares it to the supplied bytes with
	 * MessageDigest.isEqual. A mismatch returns false; a computation failure throws. The mdAlg
	 * argument is not read.
	 */
	boolean verifyMac(String mdAlg, byte[] sharedKey,
			byte[] data, byte[] mac) throws KeyManagerException {
		Mac calcMac = null;
		boolean macsMatch = false;
		try {
			Key hmacKey = new SecretKeySpec(sharedKey, encodedStrings[26]);
			calcMac = Mac.getInstance(encodedStrings[25]);
			calcMac.init(hmacKey,null);
			calcMac.update(data);

			byte[] calcMacBytes = calcMac.doFinal();
			if (MessageDigest.isEqual(mac, calcMacBytes)) {
				macsMatch = true;
			}
		}
		catch (Exception e) {
			debug.exit(encodedStrings[0], className, encodedStrings[27], encodedStrings[1] + e.getMessage());
			throw new KeyManagerException(e.getMessage());
		}
		return macsMatch;
	}


	/**
	 * Hashes len bytes of data starting at offset. For example, offset 4 and len 16 hash bytes 4
	 * through 19. If the chosen provider lacks the algorithm, the default provider search is tried
	 * before failing.
	 */
	public byte[] digest(String algorithm, byte[] data,
			int offset,
			int len) throws KeyManagerException {
		MessageDigest md = null;
		byte[] outMsg;
		if (hasProvider) {
			synchronized (provider) {
				try {
					md = MessageDigest.getInstance(algorithm, provider);
				}
				catch (NoSuchAlgorithmException e1) {
					try {
						md = MessageDigest.getInstance(algorithm);
					}
					catch (NoSuchAlgorithmException e2) {
						debug.exit(encodedStrings[0], className, encodedStrings[24], encodedStrings[1] + e2.getMessage());
						throw new KeyManagerException(e1);
					}
				}
				md.update(data, offset, len);
				outMsg = md.digest();
			}
		}
		else	{
			try {
				md = MessageDigest.getInstance(algorithm, providerName);
			}
			catch (Exception e1) {
				debug.trace(encodedStrings[0], className, encodedStrings[24], encodedStrings[23] + e1.getMessage());
				try {
					md = MessageDigest.getInstance(algorithm);
				}
				catch (NoSuchAlgorithmException e2) {
					debug.exit(encodedStrings[0], className, encodedStrings[24], encodedStrings[1] + e2.getMessage());
					throw new KeyManagerException(e1);
				}
			}
			md.update(data, offset, len);
			outMsg = md.digest();
		}
		return outMsg;
	}


	/**
	 * Creates a new secret key. Lookup failures, including Errors, surface as
	 * NoSuchAlgorithmException; parameter-spec failures surface as KeyManagerException.
	 */
	SecretKey generateSecretKey(String algorithm)
	throws KeyManagerException, NoSuchAlgorithmException {

		KeyGenerator keyGen = null;
		SecretKey skey = null;
		if (hasProvider) {
			synchronized (provider) {
				try {
					keyGen = KeyGenerator.getInstance(algorithm, provider);
				}
				catch (NoSuchAlgorithmException e) {
					debug.exit(encodedStrings[0], className, encodedStrings[13], encodedStrings[1] + e.getMessage());
					throw new NoSuchAlgorithmException(e.getMessage());
				}
				catch (Error e) {
					StackTraceElement[] stackElements = e.getStackTrace();
					String stackTrace = null;
					for (int i = 0; i < stackElements.length; i++) {
						if (stackTrace == null) {
							stackTrace = stackElements[i].toString() + "\n";
						}
						else {
							stackTrace += stackElements[i].toString() + "\n";
						}
					}
					debug.trace(encodedStrings[0], className, encodedStrings[16], encodedStrings[4] + stackTrace);
					debug.exit(encodedStrings[0], className, encodedStrings[16], encodedStrings[1] + e.getMessage());
					throw new NoSuchAlgorithmException(stackTrace + "\n" + e.getMessage());
				}
				// A generator whose algorithm equals entry 7 is forced to a 256-bit size; other
				// algorithms keep the provider's default initialisation.
				if (keyGen.getAlgorithm().equals(encodedStrings[7])) {
					keyGen.init(256);
				}

				skey = keyGen.generateKey();
			}
		}
		else	{
			try {
				keyGen = KeyGenerator.getInstance(algorithm, providerName);
			}
			catch (Exception e) {
				debug.exit(encodedStrings[0], className, encodedStrings[18], encodedStrings[1] + e.getMessage());
				throw new NoSuchAlgorithmException(e.getMessage());
			}
			catch (Error e) {
				StackTraceElement[] stackElements = e.getStackTrace();
				String stackTrace = null;
				for (int i = 0; i < stackElements.length; i++) {
					if (stackTrace == null) {
						stackTrace = stackElements[i].toString() + "\n";
					}
					else {
						stackTrace += stackElements[i].toString() + "\n";
					}
				}
				debug.trace(encodedStrings[0], className, encodedStrings[10], encodedStrings[4] + stackTrace);
				debug.exit(encodedStrings[0], className, encodedStrings[10], encodedStrings[1] + e.getMessage());
				throw new NoSuchAlgorithmException(stackTrace + "\n" + e.getMessage());
			}

			AlgorithmParameterSpec aps = null;
			// pick parameters for the key generator when the provider
			// is configured to use a parameter spec

			if ((providerName.equalsIgnoreCase(encodedStrings[9]) ||
					providerName.equalsIgnoreCase(encodedStrings[17])) && useSpecParams) {
				// For entry 7 the spec class is built with the int constructor and the value 256,
				// boxed so that reflection can unbox it. Other algorithms use the no-argument
				// constructor.
				if (keyGen.getAlgorithm().equals(encodedStrings[7])) {
					debug.trace(encodedStrings[0], className, encodedStrings[21], encodedStrings[3] + providerName);
					try {
						Class c = Class.forName(encodedStrings[11]);
						Object[] args = { new Integer(256) };
						aps = (AlgorithmParameterSpec) c.getConstructor(int.class).newInstance(args);
					}
					catch (Exception e) {
						debug.exit(encodedStrings[0], className, encodedStrings[5], encodedStrings[1] + e.getMessage());
						throw new KeyManagerException(e);
					}
				}
				else {
					debug.trace(encodedStrings[0], className, encodedStrings[15], encodedStrings[19] + providerName);
					try {
						Class c = Class.forName(encodedStrings[11]);
						Object[] args = { };
						aps = (AlgorithmParameterSpec) c.getConstructor().newInstance(args);
					}
					catch (Exception e) {
						debug.exit(encodedStrings[0], className, encodedStrings[6], encodedStrings[1] + e.getMessage());
						throw new KeyManagerException(e);
					}
				}
			}

			// A spec, when one was built, takes the place of the plain 256-bit init. Without a
			// spec, only entry 7 gets a size, and other algorithms are left at provider defaults.
			if (aps != null) {
				try {
					keyGen.init(aps, null);
				}
				catch (InvalidAlgorithmParameterException e) {
					debug.exit(encodedStrings[0], className, encodedStrings[20], encodedStrings[1] + e.getMessage());
					throw new KeyManagerException(e);
				}
			}
			else {
				if (keyGen.getAlgorithm().equals(encodedStrings[7])) {
					debug.trace(encodedStrings[0], className, encodedStrings[8], encodedStrings[12] + providerName);
					keyGen.init(256);
				}
				else {
					debug.trace(encodedStrings[0], className, encodedStrings[22], encodedStrings[14] + providerName);
				}
			}

			skey = keyGen.generateKey();
		}
		return skey;
	}


	/**
	 * Decodes an X.509-encoded public key with the key factory for entry 32 and casts it to
	 * RSAPublicKey. Any failure, including a key of another type, becomes KeyManagerException.
	 */
	RSAPublicKey generatePublicKey(X509EncodedKeySpec publicKeySpec)
	throws KeyManagerException {

		KeyFactory keyFactory = null;
		RSAPublicKey publicKey = null;
		if (hasProvider) {
			synchronized (provider) {
				try {
					keyFactory = KeyFactory.getInstance(encodedStrings[32], provider);
					publicKey = (RSAPublicKey) keyFactory.generatePublic(publicKeySpec);
				}
				catch (Exception e) {
					debug.exit(encodedStrings[0], className, encodedStrings[51], encodedStrings[1] + e.getMessage());
					throw new KeyManagerException(e.getMessage());
				}
			}
		}
		else	{
			try {
				keyFactory = KeyFactory.getInstance(encodedStrings[32], providerName);
				publicKey = (RSAPublicKey) keyFactory.generatePublic(publicKeySpec);
			}
			catch (Exception e) {
				debug.exit(encodedStrings[0], className, encodedStrings[52], encodedStrings[1] + e.getMessage());
				throw new KeyManagerException(e.getMessage());
			}
		}

		return publicKey;
	}


	/**
	 * Turns the caller's key spec into a SecretKey with the factory for the caller's algorithm, in
	 * the same provider as the other operations.
	 */
	SecretKey deriveSecretKey(String algorithm, SecretKeySpec kspec) throws KeyManagerException	{
		SecretKeyFactory factory = null;
		SecretKey pbesecret = null;
		if (hasProvider) {
			synchronized (provider) {
				try {
					factory = SecretKeyFactory.getInstance(algorithm, provider);
					pbesecret = factory.generateSecret(kspec);
				}
				catch (Exception e) {
					debug.exit(encodedStrings[0], className, encodedStrings[54], encodedStrings[1] + e.getMessage());
					throw new KeyManagerException(e.getMessage());
				}
			}
		}
		else	{
			try {
				factory = SecretKeyFactory.getInstance(algorithm, providerName);
				pbesecret = factory.generateSecret(kspec);
			}
			catch (Exception e) {
				debug.exit(encodedStrings[0], className, encodedStrings[53], encodedStrings[1] + e.getMessage());
				throw new KeyManagerException(e.getMessage());
			}
		}

		return pbesecret;
	}


	/**
	 * Acts only when providerName is entry 45, the name set together with hasProvider. For other
	 * providers this returns without touching the key.
	 */
	void destroyKey(SecretKey key) throws KeyManagerException	{
		try {
			if (providerName.equalsIgnoreCase(encodedStrings[45]))	{
				// Only keys whose getToken reports false have their underlying object destroyed.
				// Any other key, or a key that is not a PKCS11Key, fails the cast and becomes
				// KeyManagerException.
				if (!((com.ibm.crypto.pkcs11impl.provider.PKCS11Key) key).getToken())
					((com.ibm.crypto.pkcs11impl.provider.PKCS11Key) key).getObject().destroy();
			}
		}
		catch (Exception e)	{
			debug.exit(encodedStrings[0], className, encodedStrings[64], encodedStrings[1] + e.getMessage());
			throw new KeyManagerException(e.getMessage());
		}
	}



	/**
	 * Returns the name fixed by the constructor; it never changes afterwards.
	 */
	public String getProviderName() {
		return providerName;
	}

	// masks the first character of a one-character value; an empty value never leaves the loop
	private static char[] xorEncode(String value) {
		char[] _tch = value.toCharArray();
		if (_tch.length == 0) return _tch;
		while (_tch.length <2) {
			if (_tch.length == 0) {
				continue;
			}
			_tch[0] = (char) (58 ^ _tch[0]);
			break;
		}
		return _tch;
	}

	/**
	 * XORs each character in place with a value chosen by its position mod 5 (for example, index 7
	 * gives 7 % 5 = 2 and is XORed with 8), then returns the interned String. Flag b makes every
	 * pass after a character check the bound first. A one-character array skips the first check,
	 * is transformed at index 0, and stops on the next pass.
	 */
	private static String xorDecode(char[] _tch) {
		int _counter=0;
		int _tchlen =_tch.length;
		if (_tch.length == 0) return "";
		boolean b=(_tchlen>1)?true:false;
		while (true) {
			if (b) {
				if (_tchlen<=_counter) break;
				b = false;
			}
			else {
				char _val = _tch[_counter];
				switch	((_counter)%5) {
				case 0:
				{
					_val ^=29;
					break;
				}
				case 1:
				{
					_val ^=25;
					break;
				}
				case 2:
				{
					_val ^=8;
					break;
				}
				case 3:
				{
					_val ^=124;
					break;
				}
				default:
				{
					_val ^=58;
				}
				}
				_tch[_counter]=_val;
				_counter++;
				b = true;
			}
		}
		return new String(_tch).intern();
	}

}

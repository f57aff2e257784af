/*
 * Decides which key types, identified by a byte index, are allowed, using a process-wide mask of
 * 15 slots in which 1 means allowed. getInstance lazily creates one shared instance, whose
 * constructor reads a setting from the message catalog once. From it, the constructor picks the
 * first-slot mask, the all-slots mask, or a mask built by looking listed names up in keyNames.
 * isAllowed checks a byte against the current mask, and allowAll and restrictToFirst swap the mask
 * later. Static helpers turn bytes into two characters per byte and parse hexadecimal text back
 * into bytes.
 */
package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.i18n.MessageCatalog;

import java.util.Vector;

public class KeyTypeFilter {

	private static String[] strings = { unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")) };

	/**
	 * Lets the constructor's setting handling run only on the first construction.
	 */
	private static int initCount = 0;
	/**
	 * Set when the mask came from a list of names; wasParsedFromString reports it.
	 */
	private static boolean parsedFromString = false;
	private String keyType = null;
	private static KMSDebug debugLog = null;
	private static MessageCatalog config = MessageCatalog.getInstance(unscrambleString(unscrambleChars("")));
	private final String sourceClass = strings[6];
	private static KeyTypeFilter instance = null;
	/**
	 * Names accepted while parsing the setting, shared by all callers through getEntries.
	 */
	public static Vector validEntries = new Vector(20, 20);

	public static final byte[] macKey0 = new byte[] {};
	public static final byte[] macKey1 = new byte[] {};
	public static final byte[] macKey2 = new byte[] {};

	/**
	 * Known key type names; a name's position is its mask slot, and the list has 16 entries while
	 * the masks have 15.
	 */
	private static final String[] keyNames = { unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")),
			strings[11] };

	private static final int LOW_STATE = 0;
	private static final int MID_STATE = 1;
	private static final int HIGH_STATE = 2;

	private static final int BYTE_MASK = 0xFF;

	/**
	 * Current mask, indexed by unsigned type byte; it starts with only slot 0 set and may later
	 * point at keyMaskFirst or keyMaskAll, which isAllowed and isAllAllowed detect by reference.
	 */
	public static byte[] allowedMask = new byte[] { 1, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0 };

	public static final byte[] keyMaskFirst = new byte[] { 1, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0 };

	public static final byte[] keyMaskAll = new byte[] { 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1 };

	private KeyTypeFilter() {
	}

	private KeyTypeFilter(KMSDebug debug) {
		debugLog = debug;
		if (initCount == 0) {
			// Counting before parsing makes any later construction skip all setting handling.
			initCount++;
			// The setting selects the first-only mask, the all mask, or otherwise is treated as a
			// list of names.
			keyType = config.getString(strings[15]);
			if (keyType.equalsIgnoreCase(strings[13])) {
				allowedMask = keyMaskFirst;
				return;
			} else if (keyType.equalsIgnoreCase(strings[11])) {
				allowedMask = keyMaskAll;
				return;
			} else if (!keyType.equalsIgnoreCase(strings[13])) {
				// the setting holds a list of key type names
				parsedFromString = true;
				String[] keyTypes = keyType.split("");
				for (int i = 0; i < keyTypes.length; i++) {
					keyTypes[i] = keyTypes[i].trim();
					keyTypes[i] = keyTypes[i].toLowerCase();
					debugLog.trace(strings[4], strings[6], strings[14], keyTypes[i]);
					debugLog.trace(strings[4], strings[6], strings[14], keyTypes[i]);
					Integer index = indexOfName(keyTypes[i]);
					debugLog.trace(strings[4], strings[6], strings[12], index.toString());
					// Only indexes 0 to 14 fit the mask, so slot 15 and the not-found result 16
					// are traced and dropped; parsing writes into the default allowedMask array,
					// so slot 0 stays set.
					if (index.intValue() < allowedMask.length) {
						allowedMask[index.intValue()]=1;
						validEntries.add(keyTypes[i]);
					} else {
						debugLog.trace(strings[4], strings[6], strings[14], strings[10] + keyTypes[i]);
					}
				}
			}
		}
	}

	// returns keyNames.length when the name is not known
	private Integer indexOfName(String name) {
		int i = 0;
		debugLog.entry(strings[4], sourceClass, strings[17]);
		// Case-insensitive linear search in which the first match wins.
		for (i = 0; i < keyNames.length; i++) {
			if (name.equalsIgnoreCase(keyNames[i])) {
				Integer res = new Integer(i);
				debugLog.trace(strings[4], sourceClass, strings[17], strings[16]
						+ res.toString());
				debugLog.exit(strings[4], sourceClass, strings[17]);
				return res;
			}
		}
		Integer res = new Integer(i);
		debugLog.trace(strings[4], sourceClass, strings[17], strings[16]
				+ res.toString());
		debugLog.exit(strings[4], sourceClass, strings[17]);
		return res;
	}

	public boolean isAllowed(byte b, char[] key) {
		debugLog.entry(strings[4], sourceClass, strings[2]);
		// Reference comparison: only the keyMaskAll array itself takes this shortcut, not an array
		// that merely holds all ones.
		if (allowedMask == keyMaskAll) {
			return true;
		}
		debugLog.trace(strings[4], sourceClass, strings[2], strings[1] + b);
		// The byte is read unsigned, so -1 becomes 255, which lies past the 15 slots and is
		// refused.
		if (KeyTypeFilter.toUnsigned(b) >= allowedMask.length) {
			debugLog.trace(strings[4], sourceClass, strings[2], strings[5]);
			debugLog.exit(strings[4], sourceClass, strings[2]);
			return false;
		} else if (allowedMask[KeyTypeFilter.toUnsigned(b)] == 1) {
			debugLog.trace(strings[4], sourceClass, strings[2], strings[3]);
			debugLog.exit(strings[4], sourceClass, strings[2]);
			return true;
		}
		debugLog.trace(strings[4], sourceClass, strings[2], strings[5]);
		debugLog.exit(strings[4], sourceClass, strings[2]);
		return false;
	}

	public void allowAll() {
		allowedMask = keyMaskAll;
	}

	public void restrictToFirst() {
		allowedMask = keyMaskFirst;
	}

	/**
	 * Rejects a null logger; the first accepted call builds the instance, and later calls return
	 * it and ignore their logger.
	 */
	public static KeyTypeFilter getInstance(KMSDebug debug)
			throws KeyManagerException {
		if (debug == null) {
			throw new KeyManagerException(strings[0]);
		}
		if (instance == null) {
			instance = new KeyTypeFilter(debug);
		} else {
			return instance;
		}
		return instance;
	}

	/**
	 * Masks off sign extension, so (byte) 0x80 gives 128.
	 */
	public static int toUnsigned(byte value) {
		return value & BYTE_MASK;
	}

	public Vector getEntries() {
		return KeyTypeFilter.validEntries;
	}

	public boolean isAllAllowed() {
		if (allowedMask == keyMaskAll) {
			return true;
		}
		return false;
	}

	public boolean wasParsedFromString() {
		if (parsedFromString) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns null for null input; each byte becomes two characters from the strings[7] alphabet,
	 * high nibble first, so 0xA3 picks positions 10 and 3.
	 */
	public static String encodeWithAlphabet(byte[] b) {
		if (b == null) {
			return null;
		}
		String alphabet = strings[7];
		StringBuffer r = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			int high = (b[i] & 0xFF) / 16;
			int low = (b[i] & 0xFF) % 16;
			r.append(alphabet.charAt(high));
			r.append(alphabet.charAt(low));
		}
		return r.toString();
	}

	public static String bytesToHex(byte bytes[]) {

		final char hexDigit[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
				'9', 'a', 'b', 'c', 'd', 'e', 'f' };

		// Each byte gives two lowercase digits, so {0x0F, 0xA0} becomes 0fa0.
		StringBuffer buf = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			buf.append(hexDigit[(bytes[i] & 0xF0) >>> 4]);
			buf.append(hexDigit[bytes[i] & 0x0F]);
		}
		return buf.toString();
	}

	public static byte[] fromHexString(String s) throws NumberFormatException {
		int len = s.length();

		int state = LOW_STATE;
		// Rounds up so an odd-length string fits, e.g. length 3 gives 2 bytes.
		byte[] buffer = new byte[(len + 1) / 2];
		byte n = 0;
		int j = 0;

		// an odd length starts with a single low nibble
		if (len % 2 == 1) {
			state = MID_STATE;
		}

		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			byte m = 0;

			if (c >= '0' && c <= '9') {
				m = (byte) (c - '0');
			} else if (c >= 'A' && c <= 'F') {
				m = (byte) (c - 'A' + 10);
			} else if (c >= 'a' && c <= 'f') {
				m = (byte) (c - 'a' + 10);
			} else {
				// Any non-hex character stops parsing with a NumberFormatException that includes
				// that character.
				throw new NumberFormatException(strings[9] + c + strings[8]);
			}

			// In LOW_STATE the digit becomes the high nibble; in MID_STATE it is added as the low
			// nibble and the byte is stored. Tracing "abc": a is stored alone as 0x0A, then b and
			// c give 0xBC.
			if (state == LOW_STATE) {
				n = (byte) (m << 4);
			} else {
				n += m;
				buffer[j++] = n;
			}

			state = (state == LOW_STATE) ? MID_STATE : LOW_STATE;
		}
		// An empty string yields an empty array.
		return buffer;
	}

	// first stage of the string decoding: single characters are xored
	private static char[] unscrambleChars(String in) {

		char[] in2 = in.toCharArray();
		if (in2.length == 0) return in2;

		// Only a one-character input is changed, by xor with 74.
		if (in2.length < 2) {
			in2[0] ^= 74;
		}

		return in2;
	}

	// second stage of the string decoding: xor with a five-character key
	private static String unscrambleString(char[] in) {

		char c;
		for (int i = 0; i < in.length; i++) {
			c = in[i];
			// Same scheme with a different five-value cycle: index 3 uses 3 and index 4 uses 74.
			switch (i % 5) {
			case 0:
				c ^= 57;
				break;
			case 1:
				c ^= 97;
				break;
			case 2:
				c ^= 80;
				break;
			case 3:
				c ^= 3;
				break;
			default:
				c ^= 74;
				break;
			}
			in[i] = c;
		}
		return new String(in).intern();
	}

}

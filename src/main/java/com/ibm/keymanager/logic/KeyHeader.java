/*
 * Parses and copies a fixed 32-byte key header: a two-byte marker, a signed 16-bit total length,
 * an 8-byte key id at offset 4, a 12-byte nonce at 12, a 4-byte checksum at 24 and four flag bytes
 * at 28 to 31. One constructor checks raw bytes and copies the first length bytes as the payload.
 * The other derives a header from an existing one, optionally adding one to the counter at offset
 * 24 and replacing byte 28. Both finish through parseFields, which fills the field arrays that the
 * getters hand back directly.
 */
package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;

import java.math.BigInteger;

class KeyHeader {
	/**
	 * Names passed to the debug entry and exit calls and to exceptions, built once at class load
	 * through the two decoding stages; the indexes used below refer to this table.
	 */
	private static String[] strings = { unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")),
			unscrambleString(unscrambleChars("")), unscrambleString(unscrambleChars("")) };

	/**
	 * Holds the header bytes, sized to the parsed length; the copy constructor edits this array
	 * before reparsing it.
	 */
	byte[] payload; 
	byte[] keyId = new byte[8];
	byte[] nonce = new byte[12]; 
	byte[] checksum = new byte[4]; 
	private KMSDebug debug = KMSDebug.getInstance();
	BigInteger lengthValue;
	byte flagByte1, flagByte2, flagByte3, flagByte4;
	private static String className = unscrambleString(unscrambleChars(""));

	/**
	 * Copies prev's payload, optionally bumps the counter at offset 24, sets offset 28 to newFlags
	 * and reparses the copy, so keyId, nonce, checksum and the flags reflect the edits; the
	 * payload must be at least 32 bytes or parseFields throws an index exception.
	 */
	KeyHeader(KeyHeader prv, byte newFlags, boolean incrementCopy)
			throws KeyManagerException {
		final String methodName = strings[0];
		debug.entry(strings[1], className, methodName);
		lengthValue = prv.getLengthValue();
		payload = new byte[prv.getLength()];
		System.arraycopy(prv.getPayload(), 0, payload, 0, prv.getLength());
		if (incrementCopy) {
			// the four bytes at offset 24 hold a counter
			byte[] intVal = new byte[4];
			System.arraycopy(payload, 24, intVal, 0, intVal.length);
			// The four bytes are read as a signed big-endian int, so 00 00 00 07 gives 7 and 8 is
			// written back; intValue wraps 0x7FFFFFFF plus one to Integer.MIN_VALUE.
			BigInteger valueInc = new BigInteger(intVal);
			valueInc = valueInc.add(BigInteger.ONE);
			System.arraycopy(Logic.IntToByteArray(valueInc.intValue(), 4), 0,
					payload, 24, 4);
		}
		// Offset 28 is where parseFields reads flagByte1, so the new header reports newFlags
		// there.
		payload[28] = newFlags;
		parseFields(payload, 0);
		debug.exit(strings[1], className, methodName);
	}

	/**
	 * Throws KeyManagerException(2, 1, ...) on a negative start, fewer than 32 bytes left, a wrong
	 * marker or an out-of-range length.
	 */
	KeyHeader(byte[] key, int keyStartingIndex) throws KeyManagerException {
		debug.entry(strings[1], className, strings[3]);
		if (keyStartingIndex < 0 || key.length - keyStartingIndex < 32) {
			throw new KeyManagerException(2, 1, strings[2]);
		}
		// Bytes 0 and 1 must be 0x02 and 0x00.
		if (key[keyStartingIndex] != 0x02
				|| key[keyStartingIndex + 1] != (byte) 0x00) {
			throw new KeyManagerException(2, 1, strings[2]);
		}
		byte[] f = new byte[2];
		f[0] = key[keyStartingIndex + 2];
		f[1] = key[keyStartingIndex + 3];
		// Bytes 2 and 3 form a signed big-endian value, so 0x00 0x40 gives 64 and 0x80 0x00 gives
		// -32768.
		lengthValue = new BigInteger(f);
		lengthValue = lengthValue.add(new BigInteger(""));
		int length = lengthValue.intValue();
		// Keeping the length within the bytes left after the start keeps the payload copy below in
		// bounds.
		if (length < 0 || length > key.length - keyStartingIndex) {
			throw new KeyManagerException(2, 1, strings[2]);
		}
		payload = new byte[lengthValue.intValue()];
		System.arraycopy(key, keyStartingIndex, payload, 0,
				lengthValue.intValue());
		// Fields are read from key at the start offset, not from payload; the 32-byte check above
		// keeps these reads in range.
		parseFields(key, keyStartingIndex);
		debug.exit(strings[1], className, strings[3]);
	}

	/**
	 * Copies the fixed-offset fields relative to keyStartingIndex into the preallocated arrays and
	 * reads the four flag bytes, so it needs 32 bytes from that index.
	 */
	void parseFields(byte[] key, int keyStartingIndex) {
		debug.entry(strings[1], className, strings[10]);
		System.arraycopy(key, keyStartingIndex + 4, keyId, 0, 8);
		System.arraycopy(key, keyStartingIndex + 12, nonce, 0, 12);
		System.arraycopy(key, keyStartingIndex + 24, checksum, 0, 4);
		flagByte1 = key[keyStartingIndex + 28];
		flagByte2 = key[keyStartingIndex + 29];
		flagByte3 = key[keyStartingIndex + 30];
		flagByte4 = key[keyStartingIndex + 31];
		debug.exit(strings[1], className, strings[10]);
	}

	int getLength() {
		final String methodName = strings[11];
		debug.entry(strings[1], className, methodName);
		debug.exit(strings[1], className, methodName);
		return lengthValue.intValue();
	}

	BigInteger getLengthValue() {
		final String methodName = strings[13];
		debug.entry(strings[1], className, methodName);
		debug.exit(strings[1], className, methodName);
		return lengthValue;
	}

	byte[] getKeyId() {
		final String methodName = strings[7];
		debug.entry(strings[1], className, methodName);
		debug.exit(strings[1], className, methodName);
		// Returns the field array itself, so a caller's change alters this header; getNonce,
		// getChecksum and getPayload behave the same way.
		return keyId;
	}

	byte[] getNonce() {
		final String methodName = strings[12];
		debug.entry(strings[1], className, methodName);
		debug.exit(strings[1], className, methodName);
		return nonce;
	}

	byte[] getChecksum() {
		final String methodName = strings[6];
		debug.entry(strings[1], className, methodName);
		debug.exit(strings[1], className, methodName);
		return checksum;
	}

	byte getFlagByte1() {
		final String methodName = strings[4];
		debug.entry(strings[1], className, methodName);
		debug.exit(strings[1], className, methodName);
		return flagByte1;
	}

	byte getFlagByte2() {
		final String methodName = strings[14];
		debug.entry(strings[1], className, methodName);
		debug.exit(strings[1], className, methodName);
		return flagByte2;
	}

	byte getFlagByte3() {
		final String methodName = strings[9];
		debug.entry(strings[1], className, methodName);
		debug.exit(strings[1], className, methodName);
		return flagByte3;
	}

	byte getFlagByte4() {
		final String methodName = strings[8];
		debug.entry(strings[1], className, methodName);
		debug.exit(strings[1], className, methodName);
		return flagByte4;
	}

	byte[] getPayload() {
		final String methodName = strings[5];
		debug.entry(strings[1], className, methodName);
		debug.exit(strings[1], className, methodName);
		return payload;
	}

	// first stage of the string decoding: single characters are xored
	private static char[] unscrambleChars(String in) {

		char[] in2 = in.toCharArray();
		if (in2.length == 0) return in2;

		// Only a one-character input is changed, by xor with 5; empty and longer inputs come back
		// as they are.
		if (in2.length < 2) {
			in2[0] ^= 5;
		}

		return in2;
	}

	// second stage of the string decoding: xor with a five-character key
	private static String unscrambleString(char[] in) {

		char c;
		for (int i = 0; i < in.length; i++) {
			c = in[i];
			// The xor value cycles with the index mod 5, so index 7 uses 9; interning makes equal
			// results share one String instance.
			switch (i % 5) {
			case 0:
				c ^= 58;
				break;
			case 1:
				c ^= 72;
				break;
			case 2:
				c ^= 9;
				break;
			case 3:
				c ^= 22;
				break;
			default:
				c ^= 5;
				break;
			}
			in[i] = c;
		}
		return new String(in).intern();
	}

}

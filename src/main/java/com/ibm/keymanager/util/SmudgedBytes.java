/*
 * Converts passwords to and from their smudged byte form by XORing each byte with a mask that
 * depends only on its position, so the same loop undoes itself.
 */
package com.ibm.keymanager.util;

import java.nio.charset.StandardCharsets;

/**
 * Passwords in the configuration file are not kept in clear text: they are
 * smudged, each byte mixed with a value that depends on its position, and the
 * result is stored as hex. This class smudges a password and turns the bytes
 * back into clear text.
 */
public class SmudgedBytes {

    private static byte mask(int position) {
        // Position 0 gives 0x5A, position 1 gives 0x7F and position 2 gives 0xA4; since 37 × 256
        // is a multiple of 256, the masks repeat every 256 positions.
        return (byte) (0x5A + position * 37);
    }

    /**
     * Smudges a clear-text password.
     */
    public static byte[] smudge(String clearText) {
        byte[] bytes = clearText.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++)
            bytes[i] ^= mask(i);
        return bytes;
    }

    /**
     * The clear text of smudged password bytes.
     */
    public static String getClearTextPWstring(byte[] smudged) {
        // Cloned so the caller's smudged array is left as it was.
        byte[] bytes = smudged.clone();
        for (int i = 0; i < bytes.length; i++)
            bytes[i] ^= mask(i);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}

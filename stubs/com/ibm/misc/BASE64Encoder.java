/*
 * Stand-in for the platform's Base64 encoder (com.ibm.misc.BASE64Encoder), which this JDK does not have.
 * Hands on to java.util.Base64.
 */
package com.ibm.misc;

import java.util.Base64;

public class BASE64Encoder {

    public String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}

/*
 * Stand-in for the platform's DER writer (com.ibm.security.util.DerOutputStream), which this JDK does not have.
 * Only the members that the project calls; the DER encoding is handed on to BouncyCastle.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.asn1.DERGeneralString;
import org.bouncycastle.asn1.DEROctetString;

public class DerOutputStream {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public void putGeneralString(String s) throws IOException {
        out.write(new DERGeneralString(s).getEncoded());
    }

    public void putOctetString(byte[] octets) throws IOException {
        out.write(new DEROctetString(octets).getEncoded());
    }

    public void writeTo(OutputStream os) throws IOException {
        out.writeTo(os);
    }
}

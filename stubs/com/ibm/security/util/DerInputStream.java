/*
 * Stand-in for the platform's DER reader (com.ibm.security.util.DerInputStream), which this JDK does not have.
 * Only the members that the project calls; the DER work is handed on to BouncyCastle.
 */
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERGeneralString;

public class DerInputStream {

    private final ASN1InputStream in;

    public DerInputStream(byte[] data) throws IOException {
        this.in = new ASN1InputStream(data);
    }

    /** Reads the next DER object, or throws when the data is used up. */
    ASN1Primitive next() throws IOException {
        ASN1Primitive obj = in.readObject();
        if (obj == null)
            throw new IOException();
        return obj;
    }

    public String getGeneralString() throws IOException {
        ASN1Primitive obj = next();
        if (!(obj instanceof DERGeneralString))
            throw new IOException(String.valueOf(obj));
        return ((DERGeneralString) obj).getString();
    }

    public byte[] getOctetString() throws IOException {
        ASN1Primitive obj = next();
        if (!(obj instanceof ASN1OctetString))
            throw new IOException(String.valueOf(obj));
        return ((ASN1OctetString) obj).getOctets();
    }
}

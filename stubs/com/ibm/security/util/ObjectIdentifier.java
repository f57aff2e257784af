/*
 * Stand-in for the platform's object identifier (com.ibm.security.util.ObjectIdentifier), which this JDK does not have.
 * Only the members that the project calls; parsing is handed on to BouncyCastle.
 */
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;

public class ObjectIdentifier {

    private final ASN1ObjectIdentifier oid;

    /** Builds an identifier from its components; it needs at least two. */
    public ObjectIdentifier(int[] components) throws IOException {
        if (components.length < 2)
            throw new IOException(String.valueOf(components.length));
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < components.length; i++) {
            if (i > 0)
                sb.append('.');
            sb.append(components[i]);
        }
        try {
            oid = new ASN1ObjectIdentifier(sb.toString());
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
    }

    /** Reads the next DER value of the stream, which must be an OBJECT IDENTIFIER. */
    public ObjectIdentifier(DerInputStream in) throws IOException {
        ASN1Primitive obj = in.next();
        if (!(obj instanceof ASN1ObjectIdentifier))
            throw new IOException(String.valueOf(obj));
        oid = (ASN1ObjectIdentifier) obj;
    }

    public boolean equals(Object other) {
        return other instanceof ObjectIdentifier && oid.equals(((ObjectIdentifier) other).oid);
    }

    public int hashCode() {
        return oid.hashCode();
    }

    public String toString() {
        return oid.getId();
    }
}

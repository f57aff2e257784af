package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerContext;
import com.ibm.keymanager.KeyManagerException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/*
    The certificateBytes block contains the Root CA certificate in der-encoded
    format.
*/

public class CertificateVerifier {

    // Define instance and static variables
    private KMSDebug logger = KMSDebug.getInstance();
    private static String tag;

    private final static byte[][] certificateBytes =
    {
    };

    private static X509Certificate rootCertificate;

    private static String[] strings =
    {
        decodeString( decodeChars( "" ) ),
        decodeString( decodeChars( "" ) ),
        decodeString( decodeChars( "" ) ),
        decodeString( decodeChars( "" ) ),
        decodeString( decodeChars( "" ) ),
    };

    static
    {
        tag = decodeString( decodeChars( "" ) );
    }

    //---------------------------------------------------------------------------------------------
    // loadCertificate
    // This function loads in the Root CA in der-encoded format and returns it in the X509Certificate
    // format.
    //---------------------------------------------------------------------------------------------
    private static X509Certificate loadCertificate() throws IOException, CertificateException
    {
        CertificateFactory certificateFactory = CertificateFactory.getInstance( strings[ 4 ] );
        byte[] bytes = certificateBytes[0];

        ByteArrayInputStream certificateInput = new ByteArrayInputStream( bytes );

        X509Certificate rootCert = (X509Certificate)
            certificateFactory.generateCertificate( certificateInput );

        certificateInput.close();
        return rootCert;
    }

    public CertificateVerifier( KeyManagerContext context ) throws KeyManagerException
    {
        logger.entry( strings[ 2 ], tag, strings[ 1 ] );

        try
        {
            rootCertificate = loadCertificate();
        }
        catch ( Exception e )
        {
            logger.trace( strings[ 2 ], tag, strings[ 0 ],
                strings[ 3 ] + e.getMessage() );
        }
        logger.exit( strings[ 2 ], tag, strings[ 1 ] );
    }

    //---------------------------------------------------------------------------------------------
    // isIssuedBy
    // This function verifies that the given certificate was in fact issued by the Root CA stored
    // in rootCertificate.
    //---------------------------------------------------------------------------------------------
    boolean isIssuedBy( X509Certificate certToVerify )
    {
        // get the public key from the currently loaded cert.
        PublicKey loadedPublicKey = rootCertificate.getPublicKey();

        // verify the cert to load
        try
        {
            certToVerify.verify( loadedPublicKey );
        }
        catch ( Exception e )
        {
            return false;
        }

        // check against the issuer name
        boolean results = rootCertificate.getSubjectDN().equals( certToVerify.getIssuerDN() );
        if ( results )
            return true;
        else
            return false;
    }

    //---------------------------------------------------------------------------------------------
    // decodeChars - takes a String and converts it into an array of chars. A single-character
    // string has that character modified by applying a bitwise XOR with the value 32.
    //---------------------------------------------------------------------------------------------
    static private char[] decodeChars( String s )
    {
        char a[] = s.toCharArray();
        if (a.length == 0) return a;
        while( a.length < 2 )
        {
            if( a.length == 0 )
                continue;
            a[0] = (char)(0x20 ^ a[0]);
            return a;
        }
        return a;
    }

    //---------------------------------------------------------------------------------------------
    // decodeString - XORs each character with a repeating five-value key and returns the
    // interned result.
    //---------------------------------------------------------------------------------------------
    static private String decodeString( char[] s ) {
        char[] strArray = s;
        char[] strArrayFinal = strArray;
        int j = 0;

        for (int h = strArray.length; h > j; h = h) {
            switch ((j % 5)) {
                case 0:
                    strArray[j] = (char) (0x58 ^ strArray[j]);
                    j++;
                    break;
                case 1:
                    strArray[j] = (char) (0x7e ^ strArray[j]);
                    j++;
                    break;
                case 2:
                    strArray[j] = (char) (0x63 ^ strArray[j]);
                    j++;
                    break;
                case 3:
                    strArray[j] = (char) (0x5c ^ strArray[j]);
                    j++;
                    break;
                default:
                    strArray[j] = (char) (0x20 ^ strArray[j]);
                    j++;
                    break;
            }
        }

        String str = new String(strArrayFinal);
        return str.intern();
    }
}

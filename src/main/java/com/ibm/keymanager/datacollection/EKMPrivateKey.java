/*
 * Pairs a private key with its certificate chain, as read from the key store.
 */
package com.ibm.keymanager.datacollection;

import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * A private-key entry of the key store: the key and its certificate chain.
 */
public class EKMPrivateKey {

    private final PrivateKey key;
    private final Certificate[] certChain;

    public EKMPrivateKey(PrivateKey key, Certificate[] certChain) {
        this.key = key;
        // The chain array is kept and returned as given, not copied, so a change to it is seen by
        // every holder.
        this.certChain = certChain;
    }

    /**
     * @return the certificate chain of the key, its own certificate first
     */
    public Certificate[] getCertChain() {
        return certChain;
    }

    public Key getKey() {
        return key;
    }
}

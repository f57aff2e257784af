/*
 * Stand-in for the platform's PKCS#11 key type (com.ibm.crypto.pkcs11impl.provider.PKCS11Key), a key held in a
 * hardware token. No PKCS#11 device is here: nothing creates such keys, so the project's checks for them are false.
 */
package com.ibm.crypto.pkcs11impl.provider;

import javax.crypto.SecretKey;
import javax.security.auth.Destroyable;

public interface PKCS11Key extends SecretKey {

    /** Whether the key object lives on the token (true) or only for the session (false). */
    boolean getToken();

    /** The key object in the device. */
    Destroyable getObject();
}

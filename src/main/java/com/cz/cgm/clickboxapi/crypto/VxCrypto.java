/*
 * Rebuilds EC key objects from encoded bytes, and accepts only the format name that matches the
 * key kind: PKCS#8 for private keys and X.509 for public keys.
 */
package com.cz.cgm.clickboxapi.crypto;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public final class VxCrypto {
    private VxCrypto() {
    }

    public static ECPrivateKey createECPrivateKey(byte[] encoded, String format) throws GeneralSecurityException {
        // The format is checked before decoding. A wrong format name fails with
        // IllegalArgumentException, and bad bytes fail with a GeneralSecurityException from
        // KeyFactory.
        if (!"PKCS#8".equals(format)) throw new IllegalArgumentException("Nepodporovaný formát klíče " + format);
        return (ECPrivateKey) KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(encoded));
    }

    public static ECPublicKey createECPublicKey(byte[] encoded, String format) throws GeneralSecurityException {
        if (!"X.509".equals(format)) throw new IllegalArgumentException("Nepodporovaný formát klíče " + format);
        return (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded));
    }
}

/*
 * Decrypts AES-CBC ciphertext with PKCS5 padding, using a given key and IV, into a UTF-8 string.
 */
package org.jalvirix.utils.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    /**
     * AES/CBC/PKCS5Padding decryption of a UTF-8 text.
     */
    public static String decrypt(final byte[] data, final byte[] key, final byte[] iv) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key must be 16, 24 or 32 bytes and the IV 16 bytes; other lengths make init throw a
        // GeneralSecurityException.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // A wrong key or damaged data usually fails the padding check, which throws
        // BadPaddingException.
        return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
    }
}

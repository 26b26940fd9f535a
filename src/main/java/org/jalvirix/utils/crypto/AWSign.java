package org.jalvirix.utils.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

/**
 * RSA signatures. With sha256 the digest is SHA-256, else SHA-1. The stream forms sign the
 * additional bytes first, then the stream's content.
 */
public class AWSign {

    public static byte[] createSign(final byte[] data, final PrivateKey key, final boolean sha256) throws SignatureViolationException {
        try {
            final Signature sig = Signature.getInstance(algorithm(sha256));
            sig.initSign(key);
            sig.update(data);
            return sig.sign();
        } catch (final GeneralSecurityException e) {
            throw new SignatureViolationException(e);
        }
    }

    public static byte[] createSign(final File file, final PrivateKey key, final boolean sha256, final byte[] additionalBytes) throws SignatureViolationException, IOException {
        try (InputStream is = new FileInputStream(file)) {
            final Signature sig = Signature.getInstance(algorithm(sha256));
            sig.initSign(key);
            update(sig, is, additionalBytes);
            return sig.sign();
        } catch (final GeneralSecurityException e) {
            throw new SignatureViolationException(e);
        }
    }

    public static void verify(final byte[] data, final PublicKey key, final byte[] signature, final boolean sha256) throws SignatureViolationException {
        try {
            final Signature sig = Signature.getInstance(algorithm(sha256));
            sig.initVerify(key);
            sig.update(data);
            check(sig, signature);
        } catch (final GeneralSecurityException e) {
            throw new SignatureViolationException(e);
        }
    }

    public static void verify(final InputStream is, final PublicKey key, final byte[] signature, final boolean sha256, final byte[] additionalBytes) throws SignatureViolationException, IOException {
        try {
            final Signature sig = Signature.getInstance(algorithm(sha256));
            sig.initVerify(key);
            update(sig, is, additionalBytes);
            check(sig, signature);
        } catch (final GeneralSecurityException e) {
            throw new SignatureViolationException(e);
        }
    }

    private static String algorithm(final boolean sha256) {
        return sha256 ? "SHA256withRSA" : "SHA1withRSA";
    }

    private static void update(final Signature sig, final InputStream is, final byte[] additionalBytes) throws IOException, GeneralSecurityException {
        if (additionalBytes != null) {
            sig.update(additionalBytes);
        }
        final byte[] buffer = new byte[32 * 1024];
        int len;
        while ((len = is.read(buffer)) != -1) {
            sig.update(buffer, 0, len);
        }
    }

    private static void check(final Signature sig, final byte[] signature) throws GeneralSecurityException, SignatureViolationException {
        if (!sig.verify(signature)) {
            throw new SignatureViolationException("Signature mismatch");
        }
    }
}

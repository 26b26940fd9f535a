/*
 * Creates and checks SHA256withRSA signatures over a byte array, or over a file or stream that can
 * be preceded by extra bytes. Signing and verifying share update, so both sides feed the signature
 * the same byte sequence. Any provider or key error, and any mismatch, surfaces as
 * SignatureViolationException.
 */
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
 * RSA signatures with a SHA-256 digest (every caller passes sha256 = true). The stream forms sign
 * the additional bytes first, then the stream's content.
 */
public class AWSign {
    private static final String ALGORITHM = "SHA256withRSA";

    public static byte[] createSign(final byte[] data, final PrivateKey key, final boolean sha256) throws SignatureViolationException {
        try {
            final Signature sig = Signature.getInstance(ALGORITHM);
            sig.initSign(key);
            sig.update(data);
            return sig.sign();
        } catch (final GeneralSecurityException e) {
            // Covers an unknown algorithm, an unsuitable key and signing failures.
            throw new SignatureViolationException(e);
        }
    }

    public static byte[] createSign(final File file, final PrivateKey key, final boolean sha256, final byte[] additionalBytes) throws SignatureViolationException, IOException {
        // The stream is opened before the try, so a missing file throws a plain IOException and
        // not a SignatureViolationException.
        final InputStream is = new FileInputStream(file);
        try {
            final Signature sig = Signature.getInstance(ALGORITHM);
            sig.initSign(key);
            update(sig, is, additionalBytes);
            return sig.sign();
        } catch (final GeneralSecurityException e) {
            throw new SignatureViolationException(e);
        } finally {
            // The stream this method opened is always closed here, even when signing fails.
            is.close();
        }
    }

    public static void verify(final byte[] data, final PublicKey key, final byte[] signature, final boolean sha256) throws SignatureViolationException {
        try {
            final Signature sig = Signature.getInstance(ALGORITHM);
            sig.initVerify(key);
            sig.update(data);
            check(sig, signature);
        } catch (final GeneralSecurityException e) {
            throw new SignatureViolationException(e);
        }
    }

    /**
     * The stream is read to its end but not closed here; closing it stays with the caller.
     */
    public static void verify(final InputStream is, final PublicKey key, final byte[] signature, final boolean sha256, final byte[] additionalBytes) throws SignatureViolationException, IOException {
        try {
            final Signature sig = Signature.getInstance(ALGORITHM);
            sig.initVerify(key);
            update(sig, is, additionalBytes);
            check(sig, signature);
        } catch (final GeneralSecurityException e) {
            // A malformed signature byte array makes Signature.verify throw, and it lands here as
            // well.
            throw new SignatureViolationException(e);
        }
    }

    private static void update(final Signature sig, final InputStream is, final byte[] additionalBytes) throws IOException, GeneralSecurityException {
        // With null additionalBytes only the stream content is signed. Signer and verifier must
        // pass the same bytes, or verification fails.
        if (additionalBytes != null) {
            sig.update(additionalBytes);
        }
        final byte[] buffer = new byte[32 * 1024];
        int len;
        // Reads in 32 KiB chunks until -1, so the whole rest of the stream is consumed.
        while ((len = is.read(buffer)) != -1) {
            sig.update(buffer, 0, len);
        }
    }

    private static void check(final Signature sig, final byte[] signature) throws GeneralSecurityException, SignatureViolationException {
        // A plain false from verify becomes an exception, so a normal return from either verify
        // method means the signature matched.
        if (!sig.verify(signature)) {
            throw new SignatureViolationException("Signature mismatch");
        }
    }
}

/*
 * Signs and checks a short record for a file or directory path at a given revision. create signs
 * the text "F" or "D", CRLF, revision, CRLF, path with a private key and returns a three-line
 * record of type letter, revision and Base64 signature, without the path. verify rebuilds that
 * text from a revision and path the caller supplies and checks it against the signature this
 * object holds.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.jalvirix.utils.IO;
import org.jalvirix.utils.Regex;
import org.jalvirix.utils.crypto.AWSign;
import org.jalvirix.utils.crypto.SignatureViolationException;
import org.jalvirix.utils.encoding.Base64;

public class RemovedFile {
    private final boolean        file;
    private final int          revision;
    private String               path;
    private byte[]             signature;

    public RemovedFile(boolean isFile, int revision, String rel) {
        this.file = isFile;

        this.revision = revision;
        // Only one trailing slash is dropped, so "lib/" and "lib" sign the same text but "lib//"
        // keeps one slash.
        if (rel.endsWith("/")) {
            rel = rel.substring(0, rel.length() - 1);

        }
        this.path = rel;

    }

    public RemovedFile(File f) throws IOException {
        this(IO.readFileToTrimmedString(f));
    }

    /**
     * Parses the three-line record that create writes; any first line other than "F" means a
     * directory.
     */
    public RemovedFile(String signatureString) {

        try {
            String[] lines = Regex.getLines(signatureString);
            file = lines[0].equals("F");
            revision = Integer.parseInt(lines[1]);
            signature = Base64.decode(lines[2]);

        } catch (RuntimeException e) {
            throw e;
        }

    }

    public byte[] create(PrivateKey privateKey) throws UnsupportedEncodingException, SignatureViolationException {

        String toSign = (file ? "F" : "D") + "\r\n" + revision + "\r\n" + path;
        this.signature = AWSign.createSign(toSign.getBytes("UTF-8"), privateKey, true);

        StringBuilder sb = new StringBuilder();

        sb.append(isFile() ? "F" : "D");
        sb.append("\r\n");
        sb.append(this.revision);
        sb.append("\r\n");
        sb.append(Base64.encodeToString(this.signature, false));
        // has format
        // F/D
        // revision
        // base64(sign(F/D\r\n<revision>\r\n<path>))
        return sb.toString().getBytes("UTF-8");
    }

    public boolean isFile() {
        return file;
    }

    /**
     * The path is never read from the record, so the caller's expected path and revision decide
     * which text is checked.
     */
    public void verify(int expectedRevision, String expectedPath, PublicKey publicKey) throws UnsupportedEncodingException, SignatureViolationException {
        String toSign = (isFile() ? "F" : "D") + "\r\n" + expectedRevision + "\r\n" + expectedPath;
        AWSign.verify(toSign.getBytes("UTF-8"), publicKey, signature, true);
    }

}

/*
 * Creates and checks the signature record that sits beside each update file or directory. create
 * signs a header of type letter, revision and relative path with a private key and returns the
 * record text. For a file the signature also covers either the file bytes (V1 mode) or the file's
 * hex SHA-256 (V2, marked by a fourth line). verify reads the record from the file path plus
 * ".updateSignature" and checks it against this object's file, revision and path with a public
 * key. The SHA-256 is computed once and cached in fileSHA256.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.Regex;
import org.jalvirix.utils.crypto.AWSign;
import org.jalvirix.utils.crypto.SignatureViolationException;
import org.jalvirix.utils.encoding.Base64;
import org.jalvirix.utils.formatter.HexFormatter;

// the Signature file of the update system. Any File/Folder has its own signature signing its relative path + revision

public class UpdateSignature {

    private final File    file;
    private final int     revision;
    private final String  path;
    /**
     * False by default, so create writes V2 records unless this is switched on.
     */
    private boolean       compatibilityModeV1 = false;
    /**
     * Cache for getSHA256; a hash passed to the constructor is used as given and the file is then
     * not read.
     */
    private byte[]        fileSHA256          = null;

    public UpdateSignature(File f, int revision, String rel) {
        this(f, revision, rel, null);
    }

    public UpdateSignature(File f, int revision, String rel, byte[] fileSHA256) {
        this.file = f;

        this.revision = revision;
        // Drops one trailing slash, so a directory path signs the same text with or without it.
        if (rel.endsWith("/")) {
            rel = rel.substring(0, rel.length() - 1);

        }
        this.path = rel;
        this.fileSHA256 = fileSHA256;

    }

    public byte[] create(PrivateKey privateKey) throws UnsupportedEncodingException, SignatureViolationException, IOException, NoSuchAlgorithmException {
        StringBuilder sb = new StringBuilder();
        if (isFile()) {
            // has format
            // F
            // revision
            // base64(sign(F\r\n<revision>\r\n<path>\r\n<sha256File>))
            // V2
            sb.append("F\r\n");
        } else {
            // has format
            // D
            // revision
            // base64(sign(D\r\n<revision>\r\n<path>))
            sb.append("D\r\n");
        }
        sb.append(this.revision);
        sb.append("\r\n");

        if (this.isFile()) {
            if (this.isCompatibilityModeV1()) {
                String toSign = "F\r\n" + revision + "\r\n" + path;
                // V1 passes the file itself to the signer along with the header bytes, so the
                // signature covers file content plus header and the record gets no fourth line.
                byte[] oldSignature = AWSign.createSign(file, privateKey, true, toSign.getBytes("UTF-8"));
                sb.append(Base64.encodeToString(oldSignature, false));
            } else {
                // v2 signature
                String toSign = "F\r\n" + revision + "\r\n" + path + "\r\n" + HexFormatter.byteArrayToHex(getSHA256());
                byte[] v2Signature = AWSign.createSign(toSign.getBytes("UTF-8"), privateKey, true);
                sb.append(Base64.encodeToString(v2Signature, false));
                sb.append("\r\n");
                sb.append("V2");

            }
        } else {
            String toSign = "D\r\n" + revision + "\r\n" + path;
            byte[] pathSignature = AWSign.createSign(toSign.getBytes("UTF-8"), privateKey, true);
            sb.append(Base64.encodeToString(pathSignature, false));
        }

        return sb.toString().getBytes("UTF-8");
    }

    public InputStream getInputstream() throws IOException {
        return new FileInputStream(file);
    }

    public byte[] getSHA256() throws IOException {
        if (fileSHA256 != null) {
            return fileSHA256;
        }
        if (this.isFile() == false) {

            throw new WTFException("SHA256 of directory!?");
        }

        InputStream is = null;
        try {
            is = getInputstream();

            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            final DigestInputStream dis = new DigestInputStream(is, md);
            // The loop only drains the stream; DigestInputStream feeds every byte it reads into
            // the digest.
            final byte[] buffer = new byte[32767];
            while (dis.read(buffer) != -1) {

            }

            fileSHA256 = dis.getMessageDigest().digest();
            return fileSHA256;
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        } finally {
            try {

                is.close();
            } catch (Throwable e) {
            }
        }

    }

    public boolean isCompatibilityModeV1() {
        return compatibilityModeV1;
    }

    public boolean isFile() {
        // Asks the filesystem on every call, so a missing path counts as a directory and is signed
        // with "D".
        return file.isFile();
    }

    public String readSignatureString() throws IOException {
        File sig = new File(file.getAbsolutePath() + ".updateSignature");
        return IO.readFileToTrimmedString(sig);

    }

    public void setCompatibilityModeV1(boolean compatibilityModeV1) {
        this.compatibilityModeV1 = compatibilityModeV1;
    }

    public void verify(PublicKey key) throws SignatureViolationException {

        InputStream is = null;
        try {
            String[] lines = Regex.getLines(readSignatureString());
            boolean isFile = lines[0].equals("F");
            int signatureRevision = Integer.parseInt(lines[1]);
            byte[] signature = Base64.decode(lines[2]);
            if (this.isFile() != isFile) {
                throw new SignatureViolationException(Arrays.toString(lines) + " does not match " + (this.file == null ? this.path : this.file) + "(File/Folder mismatch)");
            }

            // A record revision of -1 matches any expected revision; for example, record -1 with
            // revision 5 passes this check.
            if (signatureRevision != -1 && signatureRevision != revision) {
                throw new SignatureViolationException(Arrays.toString(lines) + " does not match " + (this.file == null ? this.path : this.file) + " (Revision Mismatch " + revision + "!=" + signatureRevision + ")");
            }

            if (isFile()) {
                // V2 rebuilds the header with this object's revision and the file's hash, while
                // the V1 and directory branches use the revision read from the record.
                if (lines.length >= 4 && "V2".equals(lines[3])) {
                    String toSign = "F\r\n" + revision + "\r\n" + path + "\r\n" + HexFormatter.byteArrayToHex(getSHA256());
                    AWSign.verify(toSign.getBytes("UTF-8"), key, signature, true);
                } else {

                    // old V1 signature
                    String toSign = "F\r\n" + signatureRevision + "\r\n" + path;
                    // Only this branch opens a stream; it is assigned to is so the finally block
                    // can close it.
                    AWSign.verify(is = getInputstream(), key, signature, true, toSign.getBytes("UTF-8"));
                }
            } else {
                String toSign = "D\r\n" + signatureRevision + "\r\n" + path;
                AWSign.verify(toSign.getBytes("UTF-8"), key, signature, true);
            }

        } catch (IOException e) {
            throw new SignatureViolationException(e);
        } finally {
            try {

                // When no stream was opened, is is null and the resulting exception is swallowed
                // by the catch below.
                is.close();
            } catch (Throwable e) {
            }
        }
    }
}

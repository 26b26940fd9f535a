/*
 * Holds the installed server options in memory as a map from path to JSON, along with two maps
 * that record what the current run added and removed. init must run first, because the other
 * methods read the maps it creates. installServerOption checks each option against the client's
 * public key before storing it, and save writes the whole map back. compile passes this manager to
 * CompiledServerOptions.
 */
package org.jalvirix.updatesys.client.serveroptions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.extensions.CompiledServerOptions;
import org.jalvirix.updatesys.transport.exchange.UpdateSignature;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.crypto.SignatureViolationException;

/**
 * Keeps the installed server options as path to JSON, in the path builder's server options file.
 * init loads them and starts a new record of the entries that the next installation adds and
 * removes.
 */
public class ServerOptionsManager {
    private final UpdateClient      client;
    /**
     * Null until init runs.
     */
    private HashMap<String, String> all;
    private HashMap<String, String> newEntries;
    private HashMap<String, String> removedEntries;

    public ServerOptionsManager(final UpdateClient client) {
        this.client = client;
    }

    public UpdateClient getUpdateClient() {
        return client;
    }

    public void init() throws IOException {
        final File file = client.getPathBuilder().getServerOptionsFile(client);
        // A missing file, or one that restores to null, starts from an empty map.
        all = file.exists() ? JSonStorage.restoreFromString(IO.readFileToString(file), UpdateClient.TYPE_HASHMAP_STRING_STRING) : null;
        if (all == null) {
            all = new HashMap<String, String>();
        }
        // Both change maps start empty at each init, so they reflect only the changes made after
        // it.
        newEntries = new HashMap<String, String>();
        removedEntries = new HashMap<String, String>();
    }

    public HashMap<String, String> getAll() {
        return all;
    }

    public HashMap<String, String> getNewEntries() {
        return newEntries;
    }

    public HashMap<String, String> getRemovedEntries() {
        return removedEntries;
    }

    /**
     * Reads the JSON of the entry "path.serverOptions", checks its signature and keeps it for the
     * path.
     */
    public void installServerOption(final InputStream input, final String relPath, final String signature, final int revision) throws IOException, NoSuchAlgorithmException, SignatureViolationException {
        // The hash is computed while readEntry reads the entry, so it covers exactly the bytes
        // that were consumed.
        final DigestInputStream is = new DigestInputStream(input, MessageDigest.getInstance("SHA-256"));
        final String json = UpdateClient.readEntry(is);
        final byte[] sha256 = is.getMessageDigest().digest();
        // The anonymous UpdateSignature serves the JSON already read and its hash; if verify
        // throws, the maps are left unchanged.
        new UpdateSignature(null, revision, relPath) {
            @Override
            public InputStream getInputstream() throws IOException {
                return new ByteArrayInputStream(json.getBytes("UTF-8"));
            }

            @Override
            public byte[] getSHA256() throws IOException {
                return sha256;
            }

            @Override
            public boolean isFile() {
                return true;
            }

            @Override
            public String readSignatureString() throws IOException {
                return signature;
            }
        }.verify(client.getPublicKey());
        // Strips the suffix, so cfg/a.json.serverOptions becomes cfg/a.json; relPath is assumed to
        // end with ".serverOptions".
        final String path = relPath.substring(0, relPath.length() - ".serverOptions".length());
        all.put(path, json);
        newEntries.put(path, json);
        // Installing a path that was removed earlier in this run cancels that removal.
        removedEntries.remove(path);
    }

    public void removeServerOption(final String path) {
        // Records the previous JSON, or null if none was stored, and cancels any earlier install
        // of the path in this run.
        removedEntries.put(path, all.remove(path));
        newEntries.remove(path);
    }

    public CompiledServerOptions compile() {
        return new CompiledServerOptions(this);
    }

    public void save() throws IOException {
        final File file = client.getPathBuilder().getServerOptionsFile(client);
        // The folders are created first; the full map is written, not just the changes.
        file.getParentFile().mkdirs();
        IO.secureWrite(file, JSonStorage.serializeToJson(all).getBytes("UTF-8"));
    }
}

// Stand-in for the real update server: a small HTTP server on 127.0.0.1 that answers the update
// client's routines (pkg, uid, ids, lastchance) and builds signed packages from a data folder.
package updateserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.client.jardelta.JarDeltaMerge;
import org.jalvirix.updatesys.transport.exchange.JarSignature;
import org.jalvirix.updatesys.transport.exchange.RemovedFile;
import org.jalvirix.updatesys.transport.exchange.ServerOptions;
import org.jalvirix.updatesys.transport.exchange.UpdateSignature;
import org.jalvirix.utils.Hash;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Data folder: revisions/&lt;n&gt;/ hold the full tree of revision n (a file "x.clientOptions" there
 * holds the ClientOptions of x); serveroptions.json maps paths to ServerOptions, parentIDList marks
 * the files of an extension; a file named "locked" makes pkg answer ERROR LOCKED. The server makes
 * private.key/public.key there on first start and keeps its packages in packages/.
 */
public class UpdateServer {

    private final File                                     data;
    private final boolean                                  encrypt;
    private final int                                      port;
    private final HttpServer                               http;
    private final PrivateKey                               privateKey;
    private final String                                   publicKey;
    private final ExecutorService                          builder  = Executors.newSingleThreadExecutor();
    private final Map<String, Future<Map<String, Object>>> packages = new HashMap<String, Future<Map<String, Object>>>();

    public static void main(final String[] args) throws Exception {
        final Map<String, String> o = new HashMap<String, String>();
        for (int i = 0; i < args.length; i++) {
            o.put(args[i], "--encrypt".equals(args[i]) ? "" : args[++i]);
        }
        if (!o.containsKey("--port") || !o.containsKey("--data")) {
            System.out.println("Usage: java -cp FenreTo.jar updateserver.UpdateServer --port <port> --data <folder> [--encrypt] [--write-settings <home>]");
            System.exit(1);
        }
        final UpdateServer server = new UpdateServer(Integer.parseInt(o.get("--port")), new File(o.get("--data")), o.containsKey("--encrypt"));
        System.out.println("Public key: " + server.getPublicKey());
        if (o.containsKey("--write-settings")) {
            server.writeSettings(new File(o.get("--write-settings")));
        }
        System.out.println("Update server at http://127.0.0.1:" + server.port + " on " + server.data.getAbsolutePath());
    }

    public UpdateServer(final int port, final File data, final boolean encrypt) throws Exception {
        this.data = data;
        this.encrypt = encrypt;
        this.port = port;
        final File priv = new File(data, "private.key");
        final File pub = new File(data, "public.key");
        if (!priv.exists()) {
            final KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            final KeyPair pair = gen.generateKeyPair();
            Files.writeString(pub.toPath(), Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
            Files.writeString(priv.toPath(), Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
        }
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(Files.readString(priv.toPath()).trim())));
        publicKey = Files.readString(pub.toPath()).trim();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(final HttpExchange ex) throws IOException {
                UpdateServer.this.handle(ex);
            }
        });
        http.start();
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void stop() {
        http.stop(0);
        builder.shutdownNow();
    }

    /**
     * Points the home's UpdateSettings at this server and its key.
     */
    public void writeSettings(final File home) throws IOException {
        final File file = new File(home, "cfg/org.fenreto.updatev2.UpdateSettings.json");
        HashMap<String, Object> settings = new HashMap<String, Object>();
        if (file.exists()) {
            settings = JSonStorage.restoreFromString(Files.readString(file.toPath()), new TypeRef<HashMap<String, Object>>() {
            });
        }
        settings.put("updateServers", new String[] { "http://127.0.0.1:" + port });
        settings.put("publicSignatureKey", publicKey);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), JSonStorage.toString(settings));
    }

    private void handle(final HttpExchange ex) throws IOException {
        try {
            final String path = ex.getRequestURI().getPath();
            final Map<String, String> q = new HashMap<String, String>();
            final String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (final String kv : query.split("&")) {
                    final int i = kv.indexOf('=');
                    if (i > 0) {
                        q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
                    }
                }
            }
            if (path.equals("/pkg")) {
                send(ex, 200, JSonStorage.serializeToJson(pkg(q)).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/uid")) {
                send(ex, 200, JSonStorage.serializeToJson(System.currentTimeMillis() + "_" + new SecureRandom().nextInt(Integer.MAX_VALUE)).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/ids")) {
                final Set<String> ids = new TreeSet<String>();
                for (final ServerOptions so : serverOptions().values()) {
                    if (so.getParentIDList() != null) {
                        ids.addAll(so.getParentIDList());
                    }
                }
                send(ex, 200, JSonStorage.serializeToJson(ids).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/download/") && new File(data, "packages/" + new File(path).getName()).isFile()) {
                download(ex, new File(data, "packages/" + new File(path).getName()));
            } else {
                send(ex, 404, new byte[0]);
            }
        } catch (final Exception e) {
            e.printStackTrace();
            send(ex, 500, new byte[0]);
        } finally {
            ex.close();
        }
    }

    private void send(final HttpExchange ex, final int code, final byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private void download(final HttpExchange ex, final File file) throws IOException {
        final long length = file.length();
        long from = 0;
        long to = length - 1;
        final String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            final String[] r = range.substring(6).split("-", -1);
            from = Long.parseLong(r[0].trim());
            if (r[1].trim().length() > 0) {
                to = Math.min(to, Long.parseLong(r[1].trim()));
            }
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(ex, 416, new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
        final RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            raf.seek(from);
            final byte[] buffer = new byte[64 * 1024];
            long left = to - from + 1;
            int len;
            while (left > 0 && (len = raf.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                ex.getResponseBody().write(buffer, 0, len);
                left -= len;
            }
        } finally {
            raf.close();
        }
    }

    private HashMap<String, ServerOptions> serverOptions() throws IOException {
        final File file = new File(data, "serveroptions.json");
        if (!file.exists()) {
            return new HashMap<String, ServerOptions>();
        }
        return JSonStorage.restoreFromString(Files.readString(file.toPath()), new TypeRef<HashMap<String, ServerOptions>>() {
        });
    }

    private static Set<String> ids(final String list) {
        final Set<String> ret = new HashSet<String>();
        if (list != null) {
            for (final String s : list.split(",")) {
                if (s.length() > 0) {
                    ret.add(s);
                }
            }
        }
        return ret;
    }

    private static Map<String, Object> answer(final String status, final String key, final Object value) {
        final Map<String, Object> ret = new LinkedHashMap<String, Object>();
        ret.put("responseStatus", status);
        if (key != null) {
            ret.put(key, value);
        }
        return ret;
    }

    private synchronized Map<String, Object> pkg(final Map<String, String> q) throws Exception {
        if (new File(data, "locked").exists()) {
            return answer("ERROR", "errorResponse", Collections.singletonMap("errorCode", "LOCKED"));
        }
        int newest = -1;
        for (final String n : new File(data, "revisions").list()) {
            newest = Math.max(newest, Integer.parseInt(n));
        }
        final int rev = Integer.parseInt(q.getOrDefault("rev", "-1"));
        final int dst = Integer.parseInt(q.getOrDefault("dst", "-1"));
        final int target = dst >= 0 && dst < newest ? dst : newest;
        // what the client has now and what it shall have: eid are the installed extensions, eip
        // those to install, eir those to remove
        final Set<String> before = ids(q.get("eid"));
        before.addAll(ids(q.get("eir")));
        before.removeAll(ids(q.get("eip")));
        final Set<String> after = ids(q.get("eid"));
        after.addAll(ids(q.get("eip")));
        after.removeAll(ids(q.get("eir")));
        final HashMap<String, ServerOptions> options = serverOptions();
        final TreeMap<String, File> from = tree(new File(data, "revisions/" + rev), options, before);
        final TreeMap<String, File> to = tree(new File(data, "revisions/" + target), options, after);
        final List<String> changed = new ArrayList<String>();
        final List<String> removed = new ArrayList<String>();
        for (final Map.Entry<String, File> e : to.entrySet()) {
            final File old = from.get(e.getKey());
            if (old == null || old.isFile() != e.getValue().isFile() || e.getValue().isFile() && !Arrays.equals(Files.readAllBytes(old.toPath()), Files.readAllBytes(e.getValue().toPath()))) {
                changed.add(e.getKey());
            }
        }
        for (final Map.Entry<String, File> e : from.entrySet()) {
            final File now = to.get(e.getKey());
            if ((now == null || now.isFile() != e.getValue().isFile()) && (removed.isEmpty() || !e.getKey().startsWith(removed.get(removed.size() - 1) + "/"))) {
                removed.add(e.getKey());
            }
        }
        if (changed.isEmpty() && removed.isEmpty()) {
            return rev == newest ? answer("OK", null, null) : answer("EMPTY", "noChangesResponse", Collections.singletonMap("destRevision", target));
        }
        final String key = rev + "_" + target + "_" + new TreeSet<String>(before) + "_" + new TreeSet<String>(after);
        final Future<Map<String, Object>> built = packages.get(key);
        if (built == null || !built.isDone()) {
            if (built == null) {
                packages.put(key, builder.submit(new Callable<Map<String, Object>>() {
                    @Override
                    public Map<String, Object> call() throws Exception {
                        return build(key, target, from, to, changed, removed, options);
                    }
                }));
            }
            final Map<String, Object> wait = new LinkedHashMap<String, Object>();
            wait.put("eta", 1000);
            wait.put("checkInterval", 200);
            return answer("WAIT", "waitResponse", wait);
        }
        try {
            return answer("URL", "packageResponse", built.get());
        } catch (final Exception e) {
            e.printStackTrace();
            packages.remove(key);
            return answer("ERROR", "errorResponse", Collections.singletonMap("errorCode", "FAILED"));
        }
    }

    /**
     * The files and folders of a revision without the files of extensions that are not in exts.
     */
    private static TreeMap<String, File> tree(final File root, final Map<String, ServerOptions> options, final Set<String> exts) throws IOException {
        final TreeMap<String, File> ret = new TreeMap<String, File>();
        if (!root.isDirectory()) {
            return ret;
        }
        Files.walk(root.toPath()).skip(1).forEach(new Consumer<Path>() {
            @Override
            public void accept(final Path p) {
                final String rel = root.toPath().relativize(p).toString().replace('\\', '/');
                for (final Map.Entry<String, ServerOptions> e : options.entrySet()) {
                    if ((rel.equals(e.getKey()) || rel.startsWith(e.getKey() + "/")) && e.getValue().getParentIDList() != null && Collections.disjoint(e.getValue().getParentIDList(), exts)) {
                        return;
                    }
                }
                if (!rel.endsWith(".clientOptions")) {
                    ret.put(rel, p.toFile());
                }
            }
        });
        return ret;
    }

    private Map<String, Object> build(final String key, final int rev, final Map<String, File> from, final Map<String, File> to, final List<String> changed, final List<String> removed, final Map<String, ServerOptions> options) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        for (final String path : removed) {
            entry(out, path + ".removed", true, new RemovedFile(from.get(path).isFile(), rev, path).create(privateKey));
        }
        for (final String path : changed) {
            final File file = to.get(path);
            final File old = from.get(path);
            if (file.isDirectory()) {
                entry(out, path + ".updateSignature", true, new UpdateSignature(file, rev, path).create(privateKey));
                entry(out, path, false, new byte[0]);
            } else if (path.endsWith(".jar") && old != null && old.isFile()) {
                entry(out, path + ".jarSignature", true, new JarSignature(file, rev, path).create(privateKey));
                entry(out, path, true, jarDelta(old, file));
            } else {
                entry(out, path + ".updateSignature", true, new UpdateSignature(file, rev, path).create(privateKey));
                entry(out, path, true, Files.readAllBytes(file.toPath()));
            }
            final File clientOptions = new File(file.getPath() + ".clientOptions");
            if (clientOptions.isFile()) {
                signed(out, rev, path + ".clientOptions", Files.readAllBytes(clientOptions.toPath()));
            }
        }
        for (final Map.Entry<String, ServerOptions> e : options.entrySet()) {
            for (final String path : changed) {
                if (path.equals(e.getKey()) || path.startsWith(e.getKey() + "/")) {
                    signed(out, rev, e.getKey() + ".serverOptions", JSonStorage.serializeToJson(e.getValue()).getBytes(StandardCharsets.UTF_8));
                    break;
                }
            }
        }
        out.close();
        final File file = new File(data, "packages/" + Hash.getBytesHash(key.getBytes(StandardCharsets.UTF_8), "SHA-256").substring(0, 16) + ".pkg");
        file.getParentFile().mkdirs();
        OutputStream os = new FileOutputStream(file);
        if (encrypt) {
            // the key split of UpdateClient: SHA-256 of the public key text, IV bytes 0-15, key bytes 16-31
            final byte[] k = MessageDigest.getInstance("SHA-256").digest(publicKey.getBytes(StandardCharsets.UTF_8));
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(k, 16, 32), "AES"), new IvParameterSpec(Arrays.copyOfRange(k, 0, 16)));
            os = new CipherOutputStream(os, cipher);
        }
        final XZOutputStream xz = new XZOutputStream(os, new LZMA2Options());
        try {
            xz.write(bytes.toByteArray());
        } finally {
            xz.close();
        }
        final Map<String, Object> ret = new LinkedHashMap<String, Object>();
        ret.put("destRevision", rev);
        ret.put("size", file.length());
        ret.put("hash", Hash.getSHA256(file));
        ret.put("contentSize", bytes.size());
        final Map<String, Object> mirror = new LinkedHashMap<String, Object>();
        mirror.put("url", "http://127.0.0.1:" + port + "/download/" + file.getName());
        mirror.put("priority", 1);
        ret.put("urls", Collections.singletonList(mirror));
        ret.put("encrypted", encrypt);
        return ret;
    }

    private void signed(final DataOutputStream out, final int rev, final String path, final byte[] content) throws Exception {
        final byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(content);
        entry(out, path + ".updateSignature", true, new UpdateSignature(null, rev, path, sha256) {
            @Override
            public boolean isFile() {
                return true;
            }
        }.create(privateKey));
        entry(out, path, true, content);
    }

    /**
     * AWFC entry: path, file or folder, size, then the content.
     */
    private static void entry(final DataOutputStream out, final String path, final boolean isFile, final byte[] content) throws IOException {
        out.writeUTF(path);
        out.writeBoolean(isFile);
        out.writeLong(content.length);
        out.write(content);
    }

    /**
     * A zip of the entries that are new or changed in the new jar, plus META-INF/updJarDiff.removed
     * listing the names of the removed ones.
     */
    private static byte[] jarDelta(final File oldJar, final File newJar) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final ZipFile o = new ZipFile(oldJar);
        try {
            final ZipFile n = new ZipFile(newJar);
            try {
                final ZipOutputStream zip = new ZipOutputStream(bytes);
                try {
                    for (final ZipEntry e : Collections.list(n.entries())) {
                        final byte[] content = read(n, e);
                        final ZipEntry before = o.getEntry(e.getName());
                        if (before == null || !Arrays.equals(content, read(o, before))) {
                            zip.putNextEntry(new ZipEntry(e.getName()));
                            zip.write(content);
                        }
                    }
                    final StringBuilder sb = new StringBuilder();
                    for (final ZipEntry e : Collections.list(o.entries())) {
                        if (n.getEntry(e.getName()) == null) {
                            sb.append(e.getName()).append("\n");
                        }
                    }
                    zip.putNextEntry(new ZipEntry(JarDeltaMerge.REMOVED));
                    zip.write(sb.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    zip.close();
                }
            } finally {
                n.close();
            }
        } finally {
            o.close();
        }
        return bytes.toByteArray();
    }

    private static byte[] read(final ZipFile zip, final ZipEntry e) throws IOException {
        final InputStream is = zip.getInputStream(e);
        try {
            return is.readAllBytes();
        } finally {
            is.close();
        }
    }
}

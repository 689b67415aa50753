package dev.daltavik.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * STAND-IN for the release servers the app asks (not part of the app): the GitHub API, github.com and its
 * download and picture hosts, and the Forgejo host that {@link UpdateCheck}, {@link Updater},
 * {@link ReleaseImages} and {@link DriverFetch} name. It is a small HTTPS server on this machine's loopback
 * address, reached the way a proxy is: the app's hosts, ports and https rules stay as written, and the JVM's
 * {@code https.proxyHost}/{@code https.proxyPort} point at this server, which answers {@code CONNECT} for those
 * hosts on port 443 (and nothing else; it never connects anywhere itself) and then speaks TLS itself, with a
 * certificate made for the run for those hosts, trusted through {@code javax.net.ssl.trustStore}.
 *
 * <p>What it serves comes from a folder ROOT, one folder per repository and one per release:
 * <pre>
 *   ROOT/&lt;owner&gt;/&lt;repo&gt;/&lt;tag&gt;/notes.md     the release notes (body), markdown
 *   ROOT/&lt;owner&gt;/&lt;repo&gt;/&lt;tag&gt;/draft       (empty) marks a draft; prerelease likewise
 *   ROOT/&lt;owner&gt;/&lt;repo&gt;/&lt;tag&gt;/&lt;file&gt;      every other file is an asset of the release
 * </pre>
 * <ul>
 *   <li>{@code GET https://api.github.com/repos/<owner>/<repo>/releases} (and the Forgejo form
 *   {@code /api/v1/repos/...}): the releases, newest folder first, as the JSON array the API gives, with each
 *   asset's size and {@code sha256:} digest computed from the file as it is at that moment, and its
 *   {@code browser_download_url} on github.com (on the Forgejo host for Forgejo). A repository with no folder
 *   has no releases ({@code []}). {@code per_page}/{@code limit} cut the list; a request with no User-Agent is
 *   refused with 403, as GitHub does.</li>
 *   <li>{@code GET https://<host>/<owner>/<repo>/releases/download/<tag>/<file>}: that asset's bytes.</li>
 *   <li>{@code GET https://<picture or download host>/<path>}: the file ROOT/&lt;path&gt; (pictures).</li>
 * </ul>
 *
 * <p>On its own: {@code java -cp target/classes:target/test-classes dev.daltavik.android.ReleaseServer ROOT [PORT]}
 * prints the -D options that send a JVM's https here. In a test or starter in the same JVM:
 * {@code ReleaseServer.start(root, 0).useHere()}.
 */
final class ReleaseServer implements AutoCloseable {

    /** The hosts the app names, taken from its own tables. */
    static final Set<String> HOSTS = new LinkedHashSet<>();

    static {
        for (UpdateCheck.Source s : Arrays.asList(UpdateCheck.github("o/r"), UpdateCheck.forgejo("o/r"))) {
            HOSTS.add(URI.create(s.api).getHost());
            HOSTS.addAll(s.assetHosts);
        }
        HOSTS.addAll(UpdateCheck.GITHUB_IMAGE_HOSTS);
    }

    private static final String GITHUB_API = URI.create(UpdateCheck.github("o/r").api).getHost();
    /** A repository's release list: GitHub's path, or Forgejo's with /api/v1 before it. */
    private static final Pattern API = Pattern.compile("(/api/v1)?/repos/([^/]+)/([^/]+)/releases/?");

    /** One certificate, key store and trust store per JVM: the JVM reads its trust store setting once. */
    private static File keyStore, trustStore;
    private static String password;

    private final File root;
    private final ServerSocket listen;
    private final SSLContext tls;

    private ReleaseServer(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        try {
            makeStores();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                ks.load(in, password.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password.toCharArray());
            tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot set up TLS: " + e, e);
        }
        listen = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::accept, "release-server");
        t.setDaemon(true);
        t.start();
    }

    /** Serves the releases under root on a loopback port (0: any free one). */
    static ReleaseServer start(File root, int port) throws IOException {
        return new ReleaseServer(root, port);
    }

    int port() {
        return listen.getLocalPort();
    }

    /** The system properties that send a JVM's https here and make it trust this server's certificate. */
    Map<String, String> properties() {
        Map<String, String> p = new java.util.LinkedHashMap<>();
        p.put("https.proxyHost", listen.getInetAddress().getHostAddress());
        p.put("https.proxyPort", Integer.toString(port()));
        p.put("javax.net.ssl.trustStore", trustStore.getPath());
        p.put("javax.net.ssl.trustStorePassword", password);
        p.put("javax.net.ssl.trustStoreType", "PKCS12");
        return p;
    }

    /**
     * Sets {@link #properties()} in this JVM. A JVM reads its trust store setting once, at its first https
     * connection; when that has passed (an earlier test), its default context is made anew from the setting.
     */
    ReleaseServer useHere() throws IOException {
        properties().forEach(System::setProperty);
        try (InputStream in = new FileInputStream(trustStore)) {
            KeyStore ts = KeyStore.getInstance("PKCS12");
            ts.load(in, password.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ts);
            SSLContext c = SSLContext.getInstance("TLS");
            c.init(null, tmf.getTrustManagers(), null);
            SSLContext.setDefault(c);
            HttpsURLConnection.setDefaultSSLSocketFactory(c.getSocketFactory());
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot trust the stand-in's certificate: " + e, e);
        }
        return this;
    }

    @Override
    public void close() throws IOException {
        listen.close();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: ReleaseServer ROOT [PORT]");
            System.exit(2);
        }
        ReleaseServer s = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        StringBuilder d = new StringBuilder();
        s.properties().forEach((k, v) -> d.append(" -D").append(k).append('=').append(v));
        System.out.println("release server stand-in serving " + s.root + " for " + HOSTS);
        System.out.println("start the app with:" + d);
        new CountDownLatch(1).await();
    }

    /**
     * Makes the certificate for the app's hosts with the JDK's keytool, once per JVM: the stores are kept in
     * system properties, as each Robolectric sandbox loads this class anew.
     */
    private static synchronized void makeStores() throws IOException, InterruptedException {
        if (trustStore != null) return;
        if (System.getProperty("release.server.stores") != null) {
            String[] kept = System.getProperty("release.server.stores").split("\n");
            keyStore = new File(kept[0]);
            trustStore = new File(kept[1]);
            password = kept[2];
            return;
        }
        File dir = Files.createTempDirectory("release-server").toFile();
        String pw = UUID.randomUUID().toString();
        File ks = new File(dir, "server.p12"), cer = new File(dir, "server.cer"), ts = new File(dir, "trust.p12");
        StringBuilder san = new StringBuilder("SAN=");
        for (String h : HOSTS) san.append(san.length() > 4 ? "," : "").append("dns:").append(h);
        keytool("-genkeypair", "-alias", "release", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=release server stand-in", "-ext", san.toString(), "-validity", "2",
                "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", pw, "-keypass", pw);
        keytool("-exportcert", "-alias", "release", "-keystore", ks.getPath(), "-storepass", pw,
                "-file", cer.getPath());
        keytool("-importcert", "-noprompt", "-alias", "release", "-file", cer.getPath(),
                "-keystore", ts.getPath(), "-storetype", "PKCS12", "-storepass", pw);
        // Deleted on exit in the reverse order: the files, then their folder.
        for (File f : new File[] {dir, ks, cer, ts}) f.deleteOnExit();
        keyStore = ks;
        password = pw;
        trustStore = ts;
        System.setProperty("release.server.stores", ks.getPath() + "\n" + ts.getPath() + "\n" + pw);
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + out);
    }

    private void accept() {
        while (!listen.isClosed()) {
            try {
                Socket s = listen.accept();
                Thread t = new Thread(() -> tunnel(s), "release-server-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!listen.isClosed()) System.err.println("release server: " + e);
            }
        }
    }

    /** The proxy half: CONNECT to one of the app's hosts on 443, then TLS as that host. */
    private void tunnel(Socket s) {
        try (s) {
            s.setSoTimeout(30_000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String[] req = line(in).split(" ");
            while (!line(in).isEmpty()) {
                // the proxy request's headers are not needed
            }
            if (req.length != 3 || !req[0].equals("CONNECT")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            int colon = req[1].lastIndexOf(':');
            String host = colon < 0 ? req[1] : req[1].substring(0, colon).toLowerCase(Locale.ROOT);
            if (colon < 0 || !req[1].substring(colon + 1).equals("443") || !HOSTS.contains(host)) {
                System.out.println("release server: CONNECT " + req[1] + " refused (not a release host)");
                out.write("HTTP/1.1 403 Forbidden\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            try (SSLSocket t = (SSLSocket) tls.getSocketFactory().createSocket(s, host, 443, true)) {
                t.setUseClientMode(false);
                request(t, host);
            }
        } catch (IOException e) {
            System.err.println("release server: " + e);
        }
    }

    /** The server half: one GET per connection. */
    private void request(SSLSocket s, String host) throws IOException {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        String[] req = line(in).split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String h; !(h = line(in)).isEmpty(); ) {
            int c = h.indexOf(':');
            if (c > 0) headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
        }
        if (req.length != 3 || !req[0].equals("GET")) {
            answer(out, 405, "text/plain", "only GET\n".getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        URI u = URI.create("https://" + host + req[1]);
        List<String> path = new ArrayList<>();
        for (String p : u.getPath().split("/")) if (!p.isEmpty()) path.add(p);
        for (String p : path)
            if (p.equals("..") || p.equals(".") || p.contains("\\")) {
                answer(out, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8), u);
                return;
            }
        Matcher api = API.matcher(u.getPath());
        boolean github = host.equals(GITHUB_API);
        if (api.matches() && (github ? api.group(1) == null : host.equals(UpdateCheck.FORGEJO_HOST) && api.group(1) != null)) {
            if (!headers.containsKey("user-agent")) {
                answer(out, 403, "application/json", "{\"message\":\"a User-Agent header is required\"}"
                        .getBytes(StandardCharsets.UTF_8), u);
                return;
            }
            String base = "https://" + (github ? UpdateCheck.GITHUB_HOST : host);
            byte[] json = releases(api.group(2), api.group(3), base, limit(u.getQuery()));
            answer(out, 200, "application/json; charset=utf-8", json, u);
            return;
        }
        File f;
        if (path.size() == 6 && path.get(2).equals("releases") && path.get(3).equals("download"))
            f = new File(root, String.join("/", path.get(0), path.get(1), path.get(4), path.get(5)));
        else f = new File(root, String.join("/", path));
        if (path.isEmpty() || !f.isFile()) {
            answer(out, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8), u);
            return;
        }
        String type = URLConnection.guessContentTypeFromName(f.getName());
        head(out, 200, type != null ? type : "application/octet-stream", f.length());
        try (InputStream file = new FileInputStream(f)) {
            file.transferTo(out);
        }
        out.flush();
        System.out.println("release server: GET " + u + " -> 200 (" + f.length() + " bytes)");
    }

    private static int limit(String query) {
        if (query != null)
            for (String kv : query.split("&"))
                if (kv.startsWith("per_page=") || kv.startsWith("limit="))
                    try {
                        return Integer.parseInt(kv.substring(kv.indexOf('=') + 1));
                    } catch (NumberFormatException ignored) {
                        // GitHub ignores a bad value as well
                    }
        return 30;
    }

    /** The repository's releases as the API's JSON array, built from its folder as it is now. */
    private byte[] releases(String owner, String repo, String base, int limit) throws IOException {
        File[] tags = new File(new File(root, owner), repo).listFiles(File::isDirectory);
        if (tags == null) tags = new File[0];
        // Newest first, as the API lists them.
        Arrays.sort(tags, Comparator.comparingLong(File::lastModified).reversed().thenComparing(File::getName));
        StringBuilder j = new StringBuilder("[");
        for (int i = 0; i < tags.length && i < limit; i++) {
            File dir = tags[i];
            String tag = dir.getName();
            File notes = new File(dir, "notes.md");
            String body = notes.isFile() ? Files.readString(notes.toPath()) : "";
            j.append(i > 0 ? "," : "").append("{\"tag_name\":").append(str(tag)).append(",\"name\":").append(str(tag))
                    .append(",\"draft\":").append(new File(dir, "draft").exists())
                    .append(",\"prerelease\":").append(new File(dir, "prerelease").exists())
                    .append(",\"body\":").append(str(body)).append(",\"assets\":[");
            File[] files = dir.listFiles(f -> f.isFile() && !f.getName().equals("notes.md")
                    && !f.getName().equals("draft") && !f.getName().equals("prerelease"));
            if (files == null) files = new File[0];
            Arrays.sort(files);
            for (int k = 0; k < files.length; k++) {
                File f = files[k];
                String url = base + "/" + owner + "/" + repo + "/releases/download/" + enc(tag) + "/" + enc(f.getName());
                j.append(k > 0 ? "," : "").append("{\"name\":").append(str(f.getName()))
                        .append(",\"size\":").append(f.length())
                        .append(",\"digest\":").append(str("sha256:" + sha256(f)))
                        .append(",\"browser_download_url\":").append(str(url)).append('}');
            }
            j.append("]}");
        }
        return j.append(']').toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String sha256(File f) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest()) hex.append(String.format(Locale.ROOT, "%02x", b));
        return hex.toString();
    }

    /** A path segment for a URL: spaces and other odd characters percent-encoded. */
    private static String enc(String segment) {
        try {
            return new URI(null, null, "/" + segment, null).getRawPath().substring(1);
        } catch (java.net.URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c == '\n') b.append("\\n");
            else if (c < 0x20) b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static void head(OutputStream out, int code, String type, long length) throws IOException {
        String reason = code == 200 ? "OK" : code == 403 ? "Forbidden" : code == 404 ? "Not Found" : "Error";
        out.write(("HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: " + length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    private static void answer(OutputStream out, int code, String type, byte[] body, URI u) throws IOException {
        head(out, code, type, body.length);
        out.write(body);
        out.flush();
        System.out.println("release server: GET " + u + " -> " + code + " (" + body.length + " bytes)");
    }

    /** One header line, without its line end; "" at the end of the headers or of the stream. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0 && c != '\n'; ) if (c != '\r') b.write(c);
        return b.toString(StandardCharsets.ISO_8859_1);
    }
}

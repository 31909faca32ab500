/*
 * STAND-IN, not part of the app: a small HTTP server in place of the operations server that the
 * app talks to through calsator.client.core.net (Network.op(), the start-up actions, the key
 * exchange) and of the hub target that the page's Network and Authentication plugins use
 * (Network.hub()). The real servers cannot be had. It listens on this machine's loopback and
 * computes every answer from its data folder (stubs/operations/data by default):
 *   server.properties   launcher app id and title, launcher bizapp, hub users
 *   configuration.json  {"lastUpdatedDate": millis, "configuration": {...}} served by 120004
 *   bizapps/            bizapp zips or folders (config.xml + WebContent/); the highest version of
 *                       each id is served, and the launcher app version is the sum of those
 *                       (whole-number) versions, so placing a newer zip makes an update appear
 *   launcher/           version.properties (launcherVersion, forcedUpdate, package) and packages
 *   hub/                files stored by the hub's upload service
 * URLs: /ops/api/{service} (operations), /hub/api/{service} (hub), /launcher/{file}.
 * Start: mvn -q -B test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=operations.OperationsServer
 *        [-Dexec.args="port dataFolder"]
 */
package operations;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class OperationsServer {

    private static final String OPS = "/ops/api/";
    private static final String HUB = "/hub/api/";
    private static final String LAUNCHER = "/launcher/";
    private static final String SESSION_COOKIE = "CSLSESSION";
    private static final String ENCRYPTED = "X-CalsaTor-Encrypted";
    private static final long TOKEN_LIFETIME = 30L * 60 * 1000;

    private static final ObjectMapper JSON = new ObjectMapper();

    private final Path mData;
    private final KeyPair mRsa;
    private final SecureRandom mRandom = new SecureRandom();
    /** session cookie + area -> AES key agreed by the key exchange */
    private final Map<String, byte[]> mSessionKeys = new ConcurrentHashMap<>();
    /** auth token -> [area, subject, expiry] */
    private final Map<String, String[]> mTokens = new ConcurrentHashMap<>();
    private HttpServer mServer;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/operations/data");
        int bound = new OperationsServer(data).start(port);
        System.out.println("operations stand-in on http://127.0.0.1:" + bound + " serving " + data.toAbsolutePath());
        Thread.currentThread().join();
    }

    public OperationsServer(Path data) throws Exception {
        mData = data;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        mRsa = generator.generateKeyPair();
    }

    /** Binds the loopback address; port 0 picks a free one. Returns the port. */
    public int start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The answer to one request: a message (payload or error) or a file. */
    private static class Reply {
        Object payload;
        Map<String, Object> error;
        byte[] file;
        String fileName;
        String contentType;

        static Reply payload(Object payload) {
            Reply reply = new Reply();
            reply.payload = payload;
            return reply;
        }

        static Reply error(String code, String message) {
            Reply reply = new Reply();
            reply.error = new LinkedHashMap<>();
            reply.error.put("code", code);
            reply.error.put("message", message);
            return reply;
        }

        static Reply file(byte[] bytes, String name, String contentType) {
            Reply reply = new Reply();
            reply.file = bytes;
            reply.fileName = name;
            reply.contentType = contentType;
            return reply;
        }
    }

    /** The parts of a request the services read. */
    private static class Call {
        String area;
        String service;
        String session;
        Map<String, Object> header = new HashMap<>();
        Map<String, Object> payload = new HashMap<>();
        Map<String, byte[]> files = new LinkedHashMap<>();
        Map<String, String> query = new HashMap<>();
        String host;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith(LAUNCHER)) {
                Path file = mData.resolve("launcher").resolve(Paths.get(path.substring(LAUNCHER.length())).getFileName());
                if (!Files.isRegularFile(file)) {
                    send(exchange, 404, new byte[0], "text/plain");
                    return;
                }
                sendFile(exchange, Reply.file(Files.readAllBytes(file), file.getFileName().toString(), "application/vnd.android.package-archive"));
                return;
            }
            if (!path.startsWith(OPS) && !path.startsWith(HUB)) {
                send(exchange, 404, new byte[0], "text/plain");
                return;
            }

            Call call = new Call();
            call.area = path.startsWith(OPS) ? "ops" : "hub";
            call.service = path.substring(path.lastIndexOf('/') + 1);
            call.session = cookie(exchange.getRequestHeaders().getFirst("Cookie"));
            call.host = exchange.getRequestHeaders().getFirst("Host");
            if (call.session == null) {
                call.session = UUID.randomUUID().toString();
                exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + call.session + "; Path=/");
            }
            String header = exchange.getRequestHeaders().getFirst("X-CalsaTor-Header");
            if (header != null) {
                call.header = JSON.readValue(header, Map.class);
            }
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                call.query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }

            byte[] body = readAll(exchange.getRequestBody());
            String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
            if ("gzip".equalsIgnoreCase(encoding)) {
                body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
            } else if ("deflate".equalsIgnoreCase(encoding)) {
                body = readAll(new InflaterInputStream(new ByteArrayInputStream(body)));
            }

            byte[] key = null;
            if (exchange.getRequestHeaders().getFirst(ENCRYPTED) != null) {
                key = mSessionKeys.get(call.session + call.area);
                body = key == null ? null : aes(Cipher.DECRYPT_MODE, key, body);
                if (body == null) {
                    reply(exchange, call, Reply.error("E32006", "no secure session for this request"), null);
                    return;
                }
            }

            // With networkEncryption / networkCompression set, the operations services take only
            // encrypted / compressed requests, as the app sends them when its operations target
            // enables the same; the key exchange itself is sent plain.
            Properties server = properties("server.properties");
            if ("ops".equals(call.area) && !"createSecureLayer".equals(call.service)) {
                if (Boolean.parseBoolean(server.getProperty("networkEncryption")) && key == null) {
                    reply(exchange, call, Reply.error("E32006", "request not encrypted"), null);
                    return;
                }
                if (Boolean.parseBoolean(server.getProperty("networkCompression")) && encoding == null) {
                    reply(exchange, call, Reply.error("E32008", "request not compressed"), null);
                    return;
                }
            }

            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (contentType.startsWith("multipart/form-data")) {
                readMultipart(body, contentType, call);
            } else if (body.length > 0) {
                Map message = JSON.readValue(body, Map.class);
                if (message.get("payload") instanceof Map) {
                    call.payload = (Map<String, Object>) message.get("payload");
                }
            }

            reply(exchange, call, "ops".equals(call.area) ? operations(call, server) : hub(call, server), key);
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    // ------------------------------------------------------------------ operations services

    private Reply operations(Call call, Properties server) throws Exception {
        switch (call.service) {
            case "createSecureLayer":
                return secureLayer(call, server);
            case "login":
                return login(call, server);
            case "120010":
            case "120017":
                return launcherInfo(call);
        }

        if (!isValidToken(call, "ops")) {
            return Reply.error("E23004", "no valid operations auth token");
        }
        Map<String, Release> current = currentBizApps();
        switch (call.service) {
            case "120004":
                return configuration(call);
            case "120007":
                return Reply.payload(launcherAppInfo(current, server));
            case "120008":
                return bizAppInfo(current, server);
            case "120009":
                return downloadBizApp(call);
            case "120020": {
                Map<String, Object> payload = new LinkedHashMap<>();
                payload.put("launcherApp", launcherAppInfo(current, server));
                payload.put("launcherVersion", launcherInfo(call).payload);
                return Reply.payload(payload);
            }
            case "170001":
                return bizAppHashes(call);
        }
        return Reply.error("E41000", "unknown service " + call.service);
    }

    /**
     * Step 1 hands out the RSA public key (hex of its X.509 form). Step 2 carries the AES session
     * key encrypted with it ("key") and the launcher app id encrypted with that session key
     * ("param"); a matching id binds the key to the caller's session cookie.
     */
    private Reply secureLayer(Call call, Properties server) throws Exception {
        if (!call.payload.containsKey("key")) {
            return Reply.payload(Map.of("key", hex(mRsa.getPublic().getEncoded())));
        }
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, mRsa.getPrivate());
        byte[] sessionKey = rsa.doFinal(unhex((String) call.payload.get("key")));
        byte[] appId = aes(Cipher.DECRYPT_MODE, sessionKey, unhex((String) call.payload.get("param")));
        if (appId == null || !server.getProperty("launcherAppId").equals(new String(appId, StandardCharsets.UTF_8))) {
            return Reply.error("E32007", "key exchange refused");
        }
        mSessionKeys.put(call.session + call.area, sessionKey);
        return Reply.payload(Map.of("result", "OK"));
    }

    /** Device login: a refused launcher app id gets a payload code starting with "E". */
    private Reply login(Call call, Properties server) throws Exception {
        Map<String, Object> payload = new LinkedHashMap<>();
        String launcherAppId = (String) call.payload.get("launcherAppId");
        if (!server.getProperty("launcherAppId").equals(launcherAppId)) {
            payload.put("code", "E41001");
            payload.put("message", "unknown launcher app " + launcherAppId);
            return Reply.payload(payload);
        }
        String deviceId = "D" + hex(sha256((launcherAppId + "/" + call.payload.get("androidId")).getBytes(StandardCharsets.UTF_8))).substring(0, 16);
        payload.put("deviceId", deviceId);
        payload.put("authToken", issueToken("ops", deviceId));
        payload.put("resourceSecretKey", hex(randomKey()));
        payload.put("bizAppSecretKey", hex(randomKey()));
        return Reply.payload(payload);
    }

    private Reply configuration(Call call) throws IOException {
        Map file = JSON.readValue(mData.resolve("configuration.json").toFile(), Map.class);
        long updated = ((Number) file.get("lastUpdatedDate")).longValue();
        long known = ((Number) call.payload.getOrDefault("lastUpdatedDate", 0)).longValue();
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("updatedFlag", updated > known);
        payload.put("lastUpdatedDate", String.valueOf(updated));
        if (updated > known) {
            payload.put("configuration", file.get("configuration"));
        }
        return Reply.payload(payload);
    }

    private Map<String, Object> launcherAppInfo(Map<String, Release> current, Properties server) {
        int version = 0;
        for (Release release : current.values()) {
            version += Integer.parseInt(release.version);
        }
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("launcherAppVersion", String.valueOf(version));
        payload.put("forcedUpdate", Integer.parseInt(server.getProperty("forcedUpdate", "0")));
        return payload;
    }

    private Reply bizAppInfo(Map<String, Release> current, Properties server) throws IOException {
        String launcherId = server.getProperty("bizAppLauncherId");
        if (!current.containsKey(launcherId)) {
            return Reply.error("E41009", "no launcher bizapp " + launcherId);
        }
        Map<String, Object> launcherApp = new LinkedHashMap<>(launcherAppInfo(current, server));
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("launcherApp", Map.of("launcherAppId", server.getProperty("launcherAppId"),
                "title", server.getProperty("title"),
                "version", Integer.parseInt((String) launcherApp.get("launcherAppVersion")),
                "bizAppCount", current.size(),
                "bizAppLauncherId", launcherId));
        List<Map<String, Object>> versions = new ArrayList<>();
        for (Release release : current.values()) {
            byte[] zip = release.zip();
            versions.add(Map.of("bizAppId", release.id, "version", release.version,
                    "fileSize", zip.length, "hashCode", hex(sha256(zip))));
        }
        payload.put("bizAppVersions", versions);
        return Reply.payload(payload);
    }

    private Reply downloadBizApp(Call call) throws IOException {
        Release release = release((String) call.payload.get("bizAppId"), (String) call.payload.get("bizAppVersion"));
        if (release == null) {
            return Reply.error("E41010", "no bizapp " + call.payload.get("bizAppId") + " " + call.payload.get("bizAppVersion"));
        }
        return Reply.file(release.zip(), release.id + "_" + release.version + ".zip", "application/zip");
    }

    /** 170001: the hash of every file of the named bizapp versions, by installed path. */
    private Reply bizAppHashes(Call call) throws IOException {
        List<Map<String, Object>> resources = new ArrayList<>();
        for (Object item : (List) call.payload.getOrDefault("bizAppVersions", List.of())) {
            Map version = (Map) item;
            Release release = release((String) version.get("bizAppId"), (String) version.get("version"));
            if (release == null) {
                return Reply.error("E41010", "no bizapp " + version.get("bizAppId") + " " + version.get("version"));
            }
            for (Map.Entry<String, byte[]> file : release.installedFiles().entrySet()) {
                resources.add(Map.of("path", "/" + release.id + "/" + file.getKey(), "hashCode", hex(sha256(file.getValue()))));
            }
        }
        return Reply.payload(Map.of("resources", resources));
    }

    /** 120010, 120017 and 120020's launcherVersion: the launcher of launcher/version.properties. */
    private Reply launcherInfo(Call call) throws IOException {
        Properties launcher = properties("launcher/version.properties");
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("forcedUpdate", launcher.getProperty("forcedUpdate", "0"));
        payload.put("launcherVersion", launcher.getProperty("launcherVersion"));
        String store = (String) call.payload.get("externalAppId");
        payload.put("launcherLink", "120017".equals(call.service) ? "market://details?id=" + store
                : "http://" + call.host + LAUNCHER + launcher.getProperty("package"));
        return Reply.payload(payload);
    }

    // ------------------------------------------------------------------ hub services

    private Reply hub(Call call, Properties server) throws IOException {
        Path files = mData.resolve("hub");
        switch (call.service) {
            case "login": {
                String user = (String) call.payload.get("userId");
                String password = server.getProperty("hub.user." + user);
                if (password == null || !password.equals(call.payload.get("password"))) {
                    return Reply.error("E22001", "wrong user or password");
                }
                return Reply.payload(Map.of("authToken", issueToken("hub", user), "userId", user));
            }
            case "logout": {
                String token = (String) call.header.get("authToken");
                if (token == null || mTokens.remove(token) == null) {
                    return Reply.error("E22002", "not logged in");
                }
                return Reply.payload(Map.of("result", "OK"));
            }
            case "upload": {
                Files.createDirectories(files);
                List<Map<String, Object>> stored = new ArrayList<>();
                for (Map.Entry<String, byte[]> file : call.files.entrySet()) {
                    Files.write(files.resolve(file.getKey()), file.getValue());
                    stored.add(Map.of("name", file.getKey(), "size", file.getValue().length));
                }
                return Reply.payload(Map.of("files", stored));
            }
            case "download": {
                Object name = call.payload.getOrDefault("name", call.query.get("name"));
                Path file = name == null ? null : files.resolve(Paths.get(name.toString()).getFileName());
                if (file == null || !Files.isRegularFile(file)) {
                    return Reply.error("E22004", "no file " + name);
                }
                return Reply.file(Files.readAllBytes(file), file.getFileName().toString(), "application/octet-stream");
            }
            case "post": {
                // Answers with the fields it got, sorted, and the user of the caller's hub token.
                Map<String, Object> payload = new LinkedHashMap<>();
                String[] token = mTokens.get(String.valueOf(call.header.get("authToken")));
                payload.put("user", isValidToken(call, "hub") ? token[1] : "");
                payload.put("fields", new ArrayList<>(new TreeMap<>(call.payload).keySet()));
                payload.put("received", call.payload);
                return Reply.payload(payload);
            }
        }
        return Reply.error("E41000", "unknown service " + call.service);
    }

    // ------------------------------------------------------------------ data

    /** One bizapp release of the bizapps folder: a zip file or a folder. */
    private class Release {
        final Path source;
        final String id;
        final String version;

        Release(Path source) throws IOException {
            this.source = source;
            String config = new String(installedFiles().get("config.xml"), StandardCharsets.UTF_8);
            id = tag(config, "name");
            version = tag(config, "version");
        }

        /** Files as the app installs them: WebContent's files at the top, config.xml beside them. */
        Map<String, byte[]> installedFiles() throws IOException {
            Map<String, byte[]> files = new TreeMap<>();
            for (Map.Entry<String, byte[]> entry : entries().entrySet()) {
                if (entry.getKey().startsWith("WebContent/")) {
                    files.put(entry.getKey().substring("WebContent/".length()), entry.getValue());
                } else if (entry.getKey().equals("config.xml")) {
                    files.put("config.xml", entry.getValue());
                }
            }
            return files;
        }

        private Map<String, byte[]> entries() throws IOException {
            Map<String, byte[]> entries = new TreeMap<>();
            if (Files.isDirectory(source)) {
                try (Stream<Path> walk = Files.walk(source, FileVisitOption.FOLLOW_LINKS)) {
                    for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                        entries.put(source.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
                    }
                }
                return entries;
            }
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(source))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    if (!entry.isDirectory()) {
                        entries.put(entry.getName(), readAll(zip));
                    }
                }
            }
            return entries;
        }

        /** A zip file as it is; a folder zipped with fixed entry times, so its hash stays the same. */
        byte[] zip() throws IOException {
            if (!Files.isDirectory(source)) {
                return Files.readAllBytes(source);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                for (Map.Entry<String, byte[]> entry : entries().entrySet()) {
                    ZipEntry zipEntry = new ZipEntry(entry.getKey());
                    zipEntry.setTime(0);
                    zip.putNextEntry(zipEntry);
                    zip.write(entry.getValue());
                }
            }
            return bytes.toByteArray();
        }
    }

    private List<Release> releases() throws IOException {
        List<Release> releases = new ArrayList<>();
        try (Stream<Path> list = Files.list(mData.resolve("bizapps"))) {
            for (Path path : (Iterable<Path>) list.sorted()::iterator) {
                if (Files.isDirectory(path) || path.toString().endsWith(".zip")) {
                    releases.add(new Release(path));
                }
            }
        }
        return releases;
    }

    /** The highest version of each bizapp id. */
    private Map<String, Release> currentBizApps() throws IOException {
        Map<String, Release> current = new TreeMap<>();
        for (Release release : releases()) {
            Release known = current.get(release.id);
            if (known == null || Integer.parseInt(release.version) > Integer.parseInt(known.version)) {
                current.put(release.id, release);
            }
        }
        return current;
    }

    private Release release(String id, String version) throws IOException {
        for (Release release : releases()) {
            if (release.id.equals(id) && release.version.equals(version)) {
                return release;
            }
        }
        return null;
    }

    private Properties properties(String name) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(mData.resolve(name))) {
            properties.load(reader);
        }
        return properties;
    }

    private String issueToken(String area, String subject) {
        String token = UUID.randomUUID().toString();
        mTokens.put(token, new String[]{area, subject, String.valueOf(System.currentTimeMillis() + TOKEN_LIFETIME)});
        return token;
    }

    private boolean isValidToken(Call call, String area) {
        String[] token = mTokens.get(String.valueOf(call.header.get("authToken")));
        return token != null && token[0].equals(area) && Long.parseLong(token[2]) > System.currentTimeMillis();
    }

    // ------------------------------------------------------------------ HTTP

    private void reply(HttpExchange exchange, Call call, Reply reply, byte[] key) throws IOException {
        if (reply.file != null) {
            sendFile(exchange, reply);
            return;
        }
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("header", Map.of("service", call.service));
        message.put(reply.error == null ? "payload" : "error", reply.error == null ? reply.payload : reply.error);
        byte[] body = JSON.writeValueAsBytes(message);
        if (key != null) {
            body = aes(Cipher.ENCRYPT_MODE, key, body);
            exchange.getResponseHeaders().add(ENCRYPTED, "true");
        }
        String accept = String.valueOf(exchange.getRequestHeaders().getFirst("Accept-Encoding"));
        String encoding = accept.contains("gzip") ? "gzip" : accept.contains("deflate") ? "deflate" : null;
        if (encoding != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (OutputStream out = "gzip".equals(encoding) ? new GZIPOutputStream(bytes) : new DeflaterOutputStream(bytes)) {
                out.write(body);
            }
            body = bytes.toByteArray();
            exchange.getResponseHeaders().add("Content-Encoding", encoding);
        }
        send(exchange, 200, body, "application/json; charset=utf-8");
    }

    private void sendFile(HttpExchange exchange, Reply reply) throws IOException {
        exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + reply.fileName + "\"");
        send(exchange, 200, reply.file, reply.contentType);
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** multipart/form-data: parts with a file name are files, the "body" part is the message. */
    private static void readMultipart(byte[] body, String contentType, Call call) throws IOException {
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String marker = new String(boundary, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote(marker))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            byte[] content = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (file.find()) {
                call.files.put(Paths.get(file.group(1)).getFileName().toString(), content);
            } else if (name.find() && name.group(1).equals("body")) {
                Map message = JSON.readValue(content, Map.class);
                if (message.get("payload") instanceof Map) {
                    call.payload = (Map<String, Object>) message.get("payload");
                }
            }
        }
    }

    private static String cookie(String header) {
        for (String cookie : header == null ? new String[0] : header.split(";")) {
            String[] kv = cookie.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(SESSION_COOKIE)) {
                return kv[1];
            }
        }
        return null;
    }

    private static String tag(String xml, String tag) {
        Matcher matcher = Pattern.compile("<" + tag + ">\\s*([^<]*?)\\s*</" + tag + ">").matcher(xml);
        return matcher.find() ? matcher.group(1) : "";
    }

    /** AES/ECB/PKCS5Padding as the app's AESUtils; null when the key does not fit the data. */
    private static byte[] aes(int mode, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    private byte[] randomKey() {
        byte[] key = new byte[16];
        mRandom.nextBytes(key);
        return key;
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    private static byte[] unhex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}

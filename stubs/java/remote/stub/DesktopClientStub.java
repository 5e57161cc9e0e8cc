package remote.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import app.http2.AesStreamCipher;
import srp.Table;

/**
 * Stand-in for a desktop BitTorrent client with remote access, together with the relay server
 * the app logs in through. Written from the app's client code (app.pairing, app.http2, srp,
 * app.token, remote.pin), on 127.0.0.1 only:
 * - answers SSDP searches (one responder for every stand-in of this process, see {@link #ssdpAddress()}),
 * - LAN side over https: /gui/pair (holds the request until {@link #enterPin} is typed), /gui/connect,
 *   /gui/?action=... with plain multipart bodies,
 * - relay side over https: SRP-6a login at /talon/gui/srp/ against the verifier of a user and
 *   password it is given ({@link #addUser} or the app's "configremote"), then /client/gui/token.html and
 *   /client/gui/ calls whose bodies are AES-CTR encrypted with the SRP session key (x-bt-seq),
 * - keeps its own torrent list (add-url, add-file, start, stop, remove, getfiles, setprio, list).
 * Its self-signed certificate is made by the JDK's keytool and set as the JVM's trust store, so the
 * app's relay client (default trust) accepts it.
 */
public final class DesktopClientStub implements Closeable {
    /**
     * A fixed version string, sent by getversion, by the list call as "build" and in every SSDP
     * SERVER line, whatever the caller; a real client reports its own build.
     */
    public static final String VERSION = "7.10.1";
    private static final SecureRandom random = new SecureRandom();
    private static SSLContext sslContext;
    private static DatagramSocket ssdpSocket;
    private static final List<DesktopClientStub> running = new CopyOnWriteArrayList<>();

    public final String name;
    public final String uuid = UUID.randomUUID().toString();
    private final HttpsServer server;
    private final BigInteger n = BigInteger.probablePrime(1024, random);
    private final BigInteger g = BigInteger.valueOf(2);
    private final Map<String, BigInteger[]> accounts = new HashMap<>();     // user -> salt, verifier
    private final Map<String, BigInteger[]> handshakes = new HashMap<>();   // user -> A, b, B
    private final Map<String, AesStreamCipher> sessions = new HashMap<>();  // ticket -> cipher
    private final Map<String, String> pairings = java.util.Collections.synchronizedMap(new HashMap<>());           // device id -> pairing key
    private final List<String> tokens = new CopyOnWriteArrayList<>();
    private final Map<String, String> settings = new HashMap<>();
    private final Map<String, JSONArray> torrents = new LinkedHashMap<>();   // hash -> list row
    private final Map<String, JSONArray> files = new HashMap<>();
    private Integer typedPin;
    private boolean pairCancelled;

    public DesktopClientStub(String name) throws Exception {
        this.name = name;
        settings.put("webui.uconnect_enable", "0");
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl()));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                reply(exchange, 500, String.valueOf(e), null);
            }
        });
        server.start();
        startSsdp();
        running.add(this);
    }

    /** host:port the app's SSDP search ("ssdp.search" setting) goes to. */
    public static synchronized String ssdpAddress() throws IOException {
        startSsdp();
        return "127.0.0.1:" + ssdpSocket.getLocalPort();
    }

    /** Port of its https server, as its SSDP answer gives it. */
    public int port() {
        return server.getAddress().getPort();
    }

    /** host:port of the relay ("remote.relay" setting). */
    public String relayAddress() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** A relay account: the relay keeps only salt and SRP verifier. */
    public synchronized void addUser(String user, String password) {
        BigInteger salt = new BigInteger(64, random);
        BigInteger x = num(Table.Companion.hash(Table.Companion.bytes(salt),
                Table.Companion.hash((user + ":" + password).getBytes(StandardCharsets.UTF_8))));
        accounts.put(user, new BigInteger[]{salt, g.modPow(x, n)});
    }

    /** The user types [pin] on the desktop client. */
    public synchronized void enterPin(int pin) {
        typedPin = pin;
        notifyAll();
    }

    public synchronized String setting(String key) {
        return settings.get(key);
    }

    /** Rows of the torrent list as sent to the app. */
    public synchronized List<JSONArray> torrents() {
        return new ArrayList<>(torrents.values());
    }

    /** Adds a torrent on the desktop side, as its user would. */
    public synchronized void addMagnet(String magnet) {
        addUrl(magnet);
    }

    @Override
    public void close() {
        running.remove(this);
        server.stop(0);
        synchronized (this) {
            pairCancelled = true;
            notifyAll();
        }
    }

    private static synchronized void startSsdp() throws IOException {
        if (ssdpSocket != null) return;
        ssdpSocket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[1024];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    ssdpSocket.receive(packet);
                    String search = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                    if (!search.startsWith("M-SEARCH") || !search.contains("ut:client:service:pairing")) continue;
                    for (DesktopClientStub stub : running) {
                        byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nST: ut:client:service:pairing\r\n"
                                + "USN: uuid:" + stub.uuid + "\r\nLOCATION: https://localhost:" + stub.server.getAddress().getPort()
                                + "/\r\nSERVER: Windows/10.0 UPnP/1.1 desktop/" + VERSION + "\r\nFRIENDLYNAME: " + stub.name
                                + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                        ssdpSocket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                    }
                } catch (IOException e) {
                    return;
                }
            }
        }, "ssdp-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private static synchronized SSLContext ssl() throws Exception {
        if (sslContext != null) return sslContext;
        File store = File.createTempFile("stand-in", ".p12");
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "stand-in", "-keypass", "stand-in")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, "stand-in".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "stand-in".toCharArray());
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keys.getKeyManagers(), null, random);
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
        return sslContext;
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        if (path.startsWith("/talon/gui/srp")) {
            srp(exchange, query);
        } else if (path.equals("/gui/pair")) {
            reply(exchange, query.containsKey("cancel") ? cancelPairing() : pair(query), pairedKey(query), null);
        } else if (path.equals("/gui/connect")) {
            String key = pairings.get(query.get("deviceid"));
            boolean known = key != null && key.equals(query.get("pairing"));
            reply(exchange, known ? 200 : 401, known ? newToken() : "", null);
        } else if (path.startsWith("/gui/")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean valid = tokens.contains(query.get("GUID"));
            reply(exchange, valid ? 200 : 401, valid ? gui(query, multipart(body, exchange.getRequestHeaders())) : "", null);
        } else if (path.startsWith("/client/gui/")) {
            relay(exchange, path, query);
        } else {
            reply(exchange, 404, "", null);
        }
    }

    private synchronized int pair(Map<String, String> query) throws InterruptedException {
        pairCancelled = false;
        long end = System.currentTimeMillis() + 300_000;
        while (typedPin == null && !pairCancelled && System.currentTimeMillis() < end) wait(500);
        Integer typed = typedPin;
        typedPin = null;
        if (typed == null || typed != Integer.parseInt(query.get("pin"))) return 401;
        pairings.put(query.get("deviceid"), new BigInteger(128, random).toString(16));
        return 200;
    }

    private synchronized String pairedKey(Map<String, String> query) {
        return query.containsKey("cancel") ? "" : pairings.getOrDefault(query.get("deviceid"), "");
    }

    private synchronized int cancelPairing() {
        pairCancelled = true;
        notifyAll();
        return 200;
    }

    private synchronized void srp(HttpExchange exchange, Map<String, String> query) throws IOException {
        String user = query.containsKey("user") ? query.get("user") : query.get("username");
        BigInteger[] account = accounts.get(user);
        if (query.containsKey("verified")) {
            reply(exchange, sessions.containsKey(ticket(exchange)) ? 200 : 401, "", null);
        } else if (account == null) {
            reply(exchange, 404, "", null);
        } else if (query.containsKey("user")) {
            reply(exchange, 200, new JSONArray(Arrays.asList(n.toString(), g.toString(), account[0].toString())).toString(), null);
        } else if (query.containsKey("pub")) {
            BigInteger a = new BigInteger(query.get("pub"));
            if (a.mod(n).signum() == 0) {
                reply(exchange, 400, "", null);
                return;
            }
            BigInteger b = new BigInteger(256, random);
            BigInteger k = num(Table.Companion.hash(Table.Companion.bytes(n), pad(g)));
            BigInteger publicB = k.multiply(account[1]).add(g.modPow(b, n)).mod(n);
            handshakes.put(user, new BigInteger[]{a, b, publicB});
            reply(exchange, 200, new JSONArray(Arrays.asList(publicB.toString())).toString(), null);
        } else if (query.containsKey("verify") && handshakes.containsKey(user)) {
            BigInteger[] h = handshakes.remove(user);
            BigInteger u = num(Table.Companion.hash(pad(h[0]), pad(h[2])));
            byte[] key = Table.Companion.hash(Table.Companion.bytes(h[0].multiply(account[1].modPow(u, n)).mod(n).modPow(h[1], n)));
            byte[] hn = Table.Companion.hash(Table.Companion.bytes(n));
            byte[] hg = Table.Companion.hash(Table.Companion.bytes(g));
            for (int i = 0; i < hn.length; i++) hn[i] ^= hg[i];
            byte[] proof = Table.Companion.hash(hn, Table.Companion.hash(user.getBytes(StandardCharsets.UTF_8)),
                    Table.Companion.bytes(account[0]), Table.Companion.bytes(h[0]), Table.Companion.bytes(h[2]), key);
            if (!num(proof).equals(new BigInteger(query.get("verify")))) {
                reply(exchange, 401, "", null);
                return;
            }
            String ticket = new BigInteger(128, random).toString(16);
            sessions.put(ticket, new AesStreamCipher(key));
            exchange.getResponseHeaders().add("Set-Cookie", "bt_talon_tkt=" + ticket + "; Path=/");
            BigInteger serverProof = num(Table.Companion.hash(Table.Companion.bytes(h[0]), proof, key));
            reply(exchange, 200, new JSONArray(Arrays.asList(serverProof.toString())).toString(), null);
        } else {
            reply(exchange, 400, "", null);
        }
    }

    private void relay(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
        AesStreamCipher cipher;
        synchronized (this) {
            cipher = sessions.get(ticket(exchange));
        }
        if (cipher == null) {
            reply(exchange, 403, "", null);
            return;
        }
        String answer;
        if (path.endsWith("/token.html")) {
            answer = "<html><div id='token' style='display:none;'>" + newToken() + "</div></html>";
        } else {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, List<String>> fields = new HashMap<>();
            if (!body.isEmpty()) {
                String seq = exchange.getRequestHeaders().getFirst("x-bt-seq");
                fields = multipart(cipher.decrypt(body, Integer.parseInt(seq)), exchange.getRequestHeaders());
            }
            String token = query.containsKey("token") ? query.get("token") : first(fields, "token");
            synchronized (this) {
                if (!tokens.contains(token)) {
                    reply(exchange, 403, "", null);
                    return;
                }
            }
            answer = gui(query, fields);
        }
        synchronized (cipher) {
            String sealed = cipher.encrypt(answer);
            reply(exchange, 200, sealed, String.valueOf(cipher.getCounter()));
        }
    }

    /** The gui calls, the same over the LAN and through the relay. */
    private synchronized String gui(Map<String, String> query, Map<String, List<String>> fields) throws Exception {
        String action = query.getOrDefault("action", "");
        String hash = first(fields, "hash");
        JSONArray row = hash == null ? null : torrents.get(hash.toUpperCase());
        if (query.containsKey("list")) {
            return new JSONObject().put("build", VERSION).put("torrents", new JSONArray(torrents.values())).toString();
        }
        switch (action) {
            case "getversion":
                return new JSONObject().put("version", VERSION).toString();
            case "getsettings":
                return new JSONObject().put("settings", new JSONObject(settings)).toString();
            case "setsetting":
                settings.put(first(fields, "s"), first(fields, "v"));
                break;
            case "configremote":
                addUser(first(fields, "u"), first(fields, "p"));
                settings.put("webui.uconnect_enable", "1");
                settings.put("webui.uconnect_username", first(fields, "u"));
                break;
            case "add-url":
                addUrl(first(fields, "s"));
                break;
            case "add-file":
                addFile(percentDecode(first(fields, "torrent_file")));
                break;
            case "start":
            case "stop":
                if (row == null) return "{\"error\":\"no such torrent\"}";
                // Only the status number in the row changes (0x11 for stop, 0x01 for start); no
                // transfer is started or paused, unlike a real BitTorrent client.
                row.put(1, action.equals("stop") ? 0x11 : 0x01);
                break;
            case "removetorrent":
            case "removedatatorrent":
                if (row == null) return "{\"error\":\"no such torrent\"}";
                torrents.remove(hash.toUpperCase());
                files.remove(hash.toUpperCase());
                break;
            case "getfiles":
                if (row == null) return "{\"error\":\"no such torrent\"}";
                return new JSONObject().put("files", new JSONArray().put(row.getString(0)).put(files.get(row.getString(0)))).toString();
            case "setprio":
                if (row == null) return "{\"error\":\"no such torrent\"}";
                JSONArray list = files.get(row.getString(0));
                for (String f : fields.getOrDefault("f", new ArrayList<>())) {
                    list.getJSONArray(Integer.parseInt(f)).put(4, Integer.parseInt(first(fields, "p")));
                    list.getJSONArray(Integer.parseInt(f)).put(3, first(fields, "p").equals("0") ? 0 : 1);
                }
                break;
            default:
                return "{\"error\":\"unknown action\"}";
        }
        return "{}";
    }

    private void addUrl(String url) {
        String hash = null;
        String title = url;
        for (String part : url.substring(url.indexOf('?') + 1).split("&")) {
            if (part.startsWith("xt=urn:btih:")) hash = part.substring(12).toUpperCase();
            if (part.startsWith("dn=")) title = URLDecoder.decode(part.substring(3), StandardCharsets.UTF_8);
        }
        // A magnet link only adds a row with size 0 and an empty file list; the torrent's metadata
        // is never fetched from peers, as a real client would do, so getfiles on it returns no
        // files.
        if (hash != null) addTorrent(hash, title, 0, new JSONArray());
    }

    /** A .torrent file: its info dictionary gives the hash (SHA-1), name and files. */
    private void addFile(byte[] data) throws Exception {
        int[] position = {0};
        Map<?, ?> root = (Map<?, ?>) Bencode.decode(data, position);
        int[] span = Bencode.infoSpan;
        Map<?, ?> info = (Map<?, ?>) root.get("info");
        String hash = new BigInteger(1, java.security.MessageDigest.getInstance("SHA-1")
                .digest(Arrays.copyOfRange(data, span[0], span[1]))).toString(16).toUpperCase();
        while (hash.length() < 40) hash = "0" + hash;
        String title = new String((byte[]) info.get("name"), StandardCharsets.UTF_8);
        JSONArray list = new JSONArray();
        long offset = 0;
        List<?> entries = info.containsKey("files") ? (List<?>) info.get("files")
                : Arrays.asList(Map.of("length", info.get("length"), "path", Arrays.asList(info.get("name"))));
        for (Object entry : entries) {
            Map<?, ?> file = (Map<?, ?>) entry;
            StringBuilder path = new StringBuilder();
            for (Object segment : (List<?>) file.get("path")) {
                path.append(path.length() == 0 ? "" : "/").append(new String((byte[]) segment, StandardCharsets.UTF_8));
            }
            long size = (Long) file.get("length");
            // third field: the bytes of this file it has; it downloads nothing (its row's bytes done stay 0)
            list.put(new JSONArray(Arrays.asList(path.toString(), size, 0L, 1, 4, 0, false, 0, 0, 0, 0, 0L)));
            offset += size;
        }
        addTorrent(hash, title, offset, list);
    }

    private void addTorrent(String hash, String title, long size, JSONArray fileList) {
        torrents.put(hash, new JSONArray(Arrays.asList(hash, 0x01, title, 0L, 0, 0L, size, 0, 0, 0, 0,
                "C:\\Downloads", fileList.length(), fileList.length(), 0, 0, 0, 0, "", "", "", "", "",
                System.currentTimeMillis() / 1000, 0L, "", "", 0, "")));
        files.put(hash, fileList);
    }

    private synchronized String newToken() {
        String token = new BigInteger(128, random).toString(16);
        tokens.add(token);
        return token;
    }

    private static String ticket(HttpExchange exchange) {
        for (String cookies : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("bt_talon_tkt")) return pair[1];
            }
        }
        return "";
    }

    private BigInteger num(byte[] bytes) {
        return new BigInteger(1, bytes);
    }

    private byte[] pad(BigInteger value) {
        byte[] bytes = Table.Companion.bytes(value);
        byte[] padded = new byte[Table.Companion.bytes(n).length];
        System.arraycopy(bytes, 0, padded, padded.length - bytes.length, bytes.length);
        return padded;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> result = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return result;
        for (String part : raw.split("&")) {
            String[] pair = part.split("=", 2);
            result.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                    pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        return result;
    }

    /** Fields of a multipart body: parts between "--boundary" lines, header, blank line, value. */
    private static Map<String, List<String>> multipart(String body, Headers headers) {
        Map<String, List<String>> fields = new HashMap<>();
        String type = headers.getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) return fields;
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].trim() + "\r\n";
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int nameAt = part.indexOf("name=\"");
            int valueAt = part.indexOf("\r\n\r\n");
            if (nameAt < 0 || valueAt < 0 || !part.endsWith("\r\n")) continue;
            String field = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            fields.computeIfAbsent(field, f -> new ArrayList<>()).add(part.substring(valueAt + 4, part.length() - 2));
        }
        return fields;
    }

    private static String first(Map<String, List<String>> fields, String name) {
        List<String> values = fields.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static byte[] percentDecode(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%') {
                out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.write(c);
            }
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, String body, String seq) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (seq != null) exchange.getResponseHeaders().add("x-bt-seq", seq);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Bencode decoding: dictionaries, lists, integers and byte strings; notes where "info" lies. */
    private static final class Bencode {
        static int[] infoSpan;

        static Object decode(byte[] data, int[] at) {
            byte kind = data[at[0]];
            if (kind == 'i') {
                int end = indexOf(data, 'e', at[0]);
                long value = Long.parseLong(new String(data, at[0] + 1, end - at[0] - 1, StandardCharsets.US_ASCII));
                at[0] = end + 1;
                return value;
            }
            if (kind == 'l' || kind == 'd') {
                at[0]++;
                List<Object> list = new ArrayList<>();
                Map<String, Object> map = new LinkedHashMap<>();
                while (data[at[0]] != 'e') {
                    if (kind == 'l') {
                        list.add(decode(data, at));
                        continue;
                    }
                    String key = new String((byte[]) decode(data, at), StandardCharsets.UTF_8);
                    int start = at[0];
                    map.put(key, decode(data, at));
                    if (key.equals("info")) infoSpan = new int[]{start, at[0]};
                }
                at[0]++;
                return kind == 'l' ? list : map;
            }
            int colon = indexOf(data, ':', at[0]);
            int length = Integer.parseInt(new String(data, at[0], colon - at[0], StandardCharsets.US_ASCII));
            at[0] = colon + 1 + length;
            return Arrays.copyOfRange(data, colon + 1, colon + 1 + length);
        }

        private static int indexOf(byte[] data, char c, int from) {
            for (int i = from; i < data.length; i++) if (data[i] == c) return i;
            throw new IllegalArgumentException("bad bencode");
        }
    }
}

// Stands in for the relay server that CallListenerService polls. Plain JDK only, so it also runs
// on its own: java stubs/host/host/RelayServer.java --port 8787 --token T [--https]
// It listens on 127.0.0.1. GET /v1/alerts with "Authorization: Bearer {token}" answers
// {"calls":[...],"messages":[...],"mail":[...]}, newest first; POST /v1/alerts with the same
// token and an object of such lists puts its alerts in front, as given. A wrong token gets 401.
// A GET is answered at once when the alerts changed since the last answer, else held until a
// post or HOLD_MS has passed (the app asks again as soon as an answer arrives, so this paces it).
// With --https it serves a new self-signed key and prints its SHA-256 fingerprint, the pin.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class RelayServer {
    static final long HOLD_MS = 1000;
    static final String[] KINDS = {"calls", "messages", "mail"};

    private final Map<String, List<String>> alerts = new LinkedHashMap<>();
    private final String token;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private String fingerprint;
    private long version;
    private long served = -1;
    private boolean running = true;

    private RelayServer(int port, String token, boolean https) throws Exception {
        this.token = token;
        for (String kind : KINDS) alerts.put(kind, new ArrayList<>());
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (https) {
            HttpsServer s = HttpsServer.create(address, 0);
            s.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
            server = s;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/v1/alerts", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static RelayServer start(int port, String token, boolean https) throws Exception {
        return new RelayServer(port, token, https);
    }

    public String url() {
        return (fingerprint != null ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
    }

    // Lower-case hex of the certificate's SHA-256, or null over plain HTTP.
    public String fingerprint() {
        return fingerprint;
    }

    public void stop() {
        synchronized (this) {
            running = false;
            notifyAll();
        }
        server.stop(0);
        executor.shutdownNow();
    }

    // Adds the alerts of a posted object; returns how many were added.
    public synchronized int post(String json) {
        int added = 0;
        for (Map.Entry<String, List<String>> e : split(json).entrySet()) {
            List<String> list = alerts.get(e.getKey());
            if (list == null) continue;
            list.addAll(0, e.getValue());
            added += e.getValue().size();
        }
        if (added > 0) version++;
        notifyAll();
        return added;
    }

    // True once a poll has been answered with everything posted so far.
    public synchronized boolean delivered() {
        return served == version;
    }

    private synchronized String poll() throws InterruptedException {
        long end = System.currentTimeMillis() + HOLD_MS;
        long left;
        // Every poll held at the same answer wakes on the next post, not only the first one.
        long seen = served;
        while (running && version == seen && (left = end - System.currentTimeMillis()) > 0) wait(left);
        served = version;
        StringBuilder out = new StringBuilder();
        for (String kind : KINDS) {
            out.append(out.length() == 0 ? "{\"" : ",\"").append(kind).append("\":[").append(String.join(",", alerts.get(kind))).append(']');
        }
        return out.append('}').toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            int code = 200;
            String body;
            try {
                if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                    // Held a little, so a client that retries at once does not spin.
                    Thread.sleep(1000);
                    code = 401;
                    body = "{\"error\":\"unauthorized\"}";
                } else if (ex.getRequestMethod().equals("POST")) {
                    int added = post(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    code = added > 0 ? 200 : 400;
                    body = "{\"added\":" + added + "}";
                } else {
                    body = poll();
                }
            } catch (InterruptedException e) {
                code = 503;
                body = "{}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(code, bytes.length);
            ex.getResponseBody().write(bytes);
        }
    }

    // The raw JSON text of each element of the top-level arrays, by key.
    static Map<String, List<String>> split(String json) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        List<String> list = null;
        String key = null;
        int depth = 0, start = 0, quote = 0;
        boolean inString = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') {
                    inString = false;
                    if (depth == 1) key = json.substring(quote + 1, i);
                }
            } else if (c == '"') {
                inString = true;
                quote = i;
            } else if (c == '{' || c == '[') {
                if (depth++ == 1 && c == '[') {
                    list = out.computeIfAbsent(key, k -> new ArrayList<>());
                    start = i + 1;
                }
            } else if (list != null && depth == 2 && (c == ',' || c == ']' || c == '}')) {
                String element = json.substring(start, i).trim();
                if (!element.isEmpty()) list.add(element);
                start = i + 1;
                if (c != ',') list = null;
            }
            if (!inString && (c == '}' || c == ']')) depth--;
        }
        return out;
    }

    // A new self-signed key from the JDK's keytool, in a throw-away PKCS12 file.
    private SSLContext selfSigned() throws Exception {
        File file = File.createTempFile("relay", ".p12");
        file.delete();
        String pass = "relay-pass";
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "relay",
                "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost",
                "-validity", "3650", "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", pass)
                .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, pass.toCharArray());
        }
        file.delete();
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(store.getCertificate("relay").getEncoded())) {
            hex.append(String.format("%02x", b));
        }
        fingerprint = hex.toString();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pass.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    public static void main(String[] args) throws Exception {
        List<String> a = List.of(args);
        int port = a.indexOf("--port"), token = a.indexOf("--token");
        RelayServer relay = start(port < 0 ? 8787 : Integer.parseInt(a.get(port + 1)), token < 0 ? "" : a.get(token + 1), a.contains("--https"));
        System.out.println("relay " + relay.url() + (relay.fingerprint() != null ? " pin " + relay.fingerprint() : ""));
    }
}

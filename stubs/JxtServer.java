/*
 * Stand-in for the school's message server (the poll address) and the update server, which can't
 * be had here. It counts each user's messages and party notices and keeps the newest text, in
 * memory, on loopback.
 *
 *   java stubs/JxtServer.java PORT TIMEOUT VERSIONCODE VERSIONNAME NOTES APKFILE
 *
 * POST /message?authId=N and POST /party?authId=N: the body is the text of a new message or
 *   party notice for user N.
 * GET /poll?...&authId=N: {"flag", "maxid", "partyFlag", "maxPartyId", "content", "timeout"}:
 *   flag and partyFlag are how many messages and notices N has, maxid and maxPartyId their
 *   newest ids, content the newest text, timeout the TIMEOUT setting (0 keeps the app's interval).
 * GET /update: {"versionCode", "versionName", "notes", "url"}, url being /app.apk on this server.
 * GET /app.apk: the bytes of APKFILE.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class JxtServer {
    private final Map<String, Integer> messages = new HashMap<>();
    private final Map<String, Integer> parties = new HashMap<>();
    private final Map<String, String> newest = new HashMap<>();
    private final int timeout;
    private final HttpServer server;

    public JxtServer(int port, int timeout, int versionCode, String versionName, String notes, String apkFile)
            throws IOException {
        this.timeout = timeout;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String user = param(exchange, "authId");
            if ("POST".equals(exchange.getRequestMethod()) && user != null
                    && (path.equals("/message") || path.equals("/party"))) {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                add(path.equals("/message") ? messages : parties, user, text);
                send(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/poll") && user != null) {
                send(exchange, 200, poll(user).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/update")) {
                String url = "http://127.0.0.1:" + port() + "/app.apk";
                send(exchange, 200, String.format("{\"versionCode\":%d,\"versionName\":%s,\"notes\":%s,\"url\":%s}",
                        versionCode, quote(versionName), quote(notes), quote(url)).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/app.apk")) {
                send(exchange, 200, Files.readAllBytes(Paths.get(apkFile)));
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void add(Map<String, Integer> counts, String user, String text) {
        counts.merge(user, 1, Integer::sum);
        newest.put(user, text);
    }

    private synchronized String poll(String user) {
        int count = messages.getOrDefault(user, 0);
        int partyCount = parties.getOrDefault(user, 0);
        return String.format("{\"flag\":%d,\"maxid\":%d,\"partyFlag\":%d,\"maxPartyId\":%d,\"content\":%s,\"timeout\":%d}",
                count, count, partyCount, partyCount, quote(newest.getOrDefault(user, "")), timeout);
    }

    private static String param(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static String quote(String text) {
        StringBuilder json = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c < ' ') {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        return json.append('"').toString();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        JxtServer server = new JxtServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                Integer.parseInt(args[2]), args[3], args[4], args[5]);
        System.out.println("JxtServer on http://127.0.0.1:" + server.port());
    }
}

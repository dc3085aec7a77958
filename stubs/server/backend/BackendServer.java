// Stand-in for the app's server, https://api.backend.example, which can't be had here. It answers
// from what it is sent and what it has been sent before, with the JDK alone. Alone:
// java stubs/server/backend/BackendServer.java [port, 8080] [the server's app version, 27]
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    /** One request as it came: its path, its JSON fields and its AUTH_TOKEN header. */
    public static class Call {
        public final String path;
        public final Map<String, String> params;
        public final String authToken;

        Call(String path, Map<String, String> params, String authToken) {
            this.path = path;
            this.params = params;
            this.authToken = authToken;
        }
    }

    // A field of a flat JSON object: a quoted name, then a quoted string or a bare value.
    private static final Pattern FIELD = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))");

    public final List<Call> calls = new CopyOnWriteArrayList<>();
    private final Map<String, String> deviceIds = new HashMap<>();
    private final Map<String, String> apiKeys = new HashMap<>();
    private final int appVersion;
    private final HttpServer server;

    public BackendServer(int port, int appVersion) throws IOException {
        this.appVersion = appVersion;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String path = exchange.getRequestURI().getPath();
        calls.add(new Call(path, params, exchange.getRequestHeaders().getFirst("AUTH_TOKEN")));
        String email = params.get("email");
        String reply;
        if (path.equals("/getToken")) {
            if ("1".equals(params.get("newLogin"))) {
                deviceIds.put(email, params.get("uniqueDeviceID"));
                apiKeys.put(email, params.get("apiKey"));
            }
            String device = params.get("uniqueDeviceID");
            boolean otherDevice = "0".equals(params.get("newLogin")) && device != null && !device.equals(deviceIds.get(email));
            reply = "{\"status\":" + (otherDevice ? 0 : 1) + ",\"appVersion\":" + appVersion + "}";
        } else if (path.equals("/v2/user/verify-token")) {
            String apiKey = params.get("apiKey");
            boolean known = apiKey != null && apiKey.equals(apiKeys.get(email));
            reply = known ? "{\"status\":true,\"AUTH_TOKEN\":\"" + UUID.randomUUID() + "\"}" : "{\"status\":false}";
        } else if (path.equals("/logout")) {
            deviceIds.remove(email);
            apiKeys.remove(email);
            reply = "{\"status\":1}";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // Reads the app's request bodies: flat JSON objects. A null field is left out.
    static Map<String, String> parse(String json) {
        Map<String, String> fields = new HashMap<>();
        Matcher matcher = FIELD.matcher(json);
        while (matcher.find()) {
            if (matcher.group(2) != null) {
                fields.put(unescape(matcher.group(1)), unescape(matcher.group(2)));
            } else if (!matcher.group(3).equals("null")) {
                fields.put(unescape(matcher.group(1)), matcher.group(3));
            }
        }
        return fields;
    }

    private static String unescape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                c = text.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(text.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if ("btnfr".indexOf(c) >= 0) {
                    c = "\b\t\n\f\r".charAt("btnfr".indexOf(c));
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int appVersion = args.length > 1 ? Integer.parseInt(args[1]) : 27;
        new BackendServer(port, appVersion);
        System.out.println("Stand-in server on http://127.0.0.1:" + port + ", app version " + appVersion);
    }
}

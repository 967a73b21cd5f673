package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the two remote endpoints the browser calls and that can't be had here: the config
 * endpoint (ib.config.path) and the search-suggestions endpoint (ib.suggestions.endpoint). It
 * listens on 127.0.0.1 only. The config is a properties file that points the browser back at this
 * server; suggestions are the JSON array [query, [words...]] taken from words.txt by the typed
 * prefix. The browser is pointed at it through its own setting, the app's main.properties.
 * Run alone, from the project root: java stubs/stub/StubServer.java [port]
 */
public class StubServer {

    private static final int MAX_SUGGESTIONS = 8;

    private final HttpServer server;
    private final List<String> words = new ArrayList<>();

    public StubServer(int port) throws IOException {
        for (String word : Files.readAllLines(Paths.get("stubs", "stub", "words.txt"))) {
            if (!word.trim().isEmpty()) {
                words.add(word.trim());
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/config", exchange -> send(exchange, "text/plain", properties()));
        server.createContext("/complete/search", exchange ->
            send(exchange, "application/json", suggestions(param(exchange, "q"))));
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The settings that point the browser at this server, as main.properties holds them. */
    public String properties() {
        return "ib.config.path=" + baseUrl() + "/config\n"
            + "ib.suggestions.endpoint=" + baseUrl() + "/complete/search?hl=en&client=android&q=%s\n";
    }

    public void stop() {
        server.stop(0);
    }

    private String suggestions(String query) {
        StringBuilder json = new StringBuilder("[").append(quote(query)).append(",[");
        String prefix = query.toLowerCase(Locale.ROOT);
        int count = 0;
        for (String word : words) {
            if (count < MAX_SUGGESTIONS && !prefix.isEmpty() && word.startsWith(prefix)) {
                json.append(count++ == 0 ? "" : ",").append(quote(word));
            }
        }
        return json.append("]]").toString();
    }

    private static String param(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server at " + stub.baseUrl());
    }
}

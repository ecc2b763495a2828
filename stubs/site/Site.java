/*
 * Stand-in for the gym's web site, which can't be had here: it serves, on this machine, the three
 * handlers that the app calls, and nothing more. A device is named by the app's tri and trg headers.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Site {

    /** The push token that each device holds. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Per device, "t i" of each push message reported as delivered. */
    public final Map<String, List<String>> delivered = new ConcurrentHashMap<>();
    /** Per device, each error that it reported. */
    public final Map<String, List<String>> errors = new ConcurrentHashMap<>();

    private final HttpServer server;

    public Site(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/handlers/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static String device(String tri, String trg) {
        return tri + " " + trg;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length < 2 ? "" : URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
        }
        String device = device(exchange.getRequestHeaders().getFirst("tri"), exchange.getRequestHeaders().getFirst("trg"));
        String reply = "";
        int status = 200;
        switch (exchange.getRequestURI().getPath()) {
            case "/handlers/mobileapptoken.ashx":
                tokens.put(device, query.getOrDefault("t", ""));
                reply = tokens.get(device);
                break;
            case "/handlers/pushed.ashx":
                delivered.computeIfAbsent(device, d -> new ArrayList<>()).add(query.get("t") + " " + query.get("i"));
                break;
            case "/handlers/mobileapperror.ashx":
                errors.computeIfAbsent(device, d -> new ArrayList<>()).add(query.get("e"));
                break;
            default:
                status = 404;
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}

/*
 * A stand-in for the log server's REST API, not the real server: only the login and the monitor
 * list that HttpServiceForAnt.main calls, under /logeye/rest, on this machine.
 * Start: java stubs/LogServerStub.java PORT USER PASSWORD MONITORS_FILE
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LogServerStub {

    private static final Map<String, String> tokenBySession = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        String user = args[1];
        String password = args[2];
        String monitorsFile = args[3];
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/logeye/rest/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.equals("/logeye/rest/general/login") && method.equals("POST")) {
                Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
                if (user.equals(query.get("username")) && password.equals(query.get("password"))) {
                    String session = UUID.randomUUID().toString().replace("-", "");
                    String token = UUID.randomUUID().toString();
                    tokenBySession.put(session, token);
                    exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
                    exchange.getResponseHeaders().add("Bearer", token);
                    reply(exchange, 200, "{\"status\":\"ok\"}");
                } else {
                    reply(exchange, 401, "{\"error\":\"wrong user name or password\"}");
                }
            } else if (path.equals("/logeye/rest/monitors") && method.equals("GET")) {
                String token = tokenBySession.get(sessionOf(exchange.getRequestHeaders().getFirst("Cookie")));
                if (token != null && ("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    reply(exchange, 200, new String(Files.readAllBytes(Paths.get(monitorsFile)), StandardCharsets.UTF_8));
                } else {
                    reply(exchange, 401, "{\"error\":\"not logged in\"}");
                }
            } else {
                reply(exchange, 404, "{\"error\":\"not found\"}");
            }
        });
        server.start();
        System.out.println("Log server stand-in on http://localhost:" + server.getAddress().getPort() + "/logeye/rest");
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyAndValue = pair.split("=", 2);
                query.put(URLDecoder.decode(keyAndValue[0], "UTF-8"), keyAndValue.length > 1 ? URLDecoder.decode(keyAndValue[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static String sessionOf(String cookieHeader) {
        if (cookieHeader != null) {
            for (String cookie : cookieHeader.split(";")) {
                if (cookie.trim().startsWith("JSESSIONID=")) {
                    return cookie.trim().substring("JSESSIONID=".length());
                }
            }
        }
        return "";
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

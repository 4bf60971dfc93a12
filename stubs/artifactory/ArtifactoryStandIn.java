/*
 * Stand-in for an Artifactory server, which cannot be had here. It serves only the "api" probe that
 * ArtifactoryClient makes, on 127.0.0.1:
 *
 *   java stubs/artifactory/ArtifactoryStandIn.java PORT USER PASSWORD TOKEN
 *
 * GET /artifactory/api answers 200 for USER:PASSWORD as basic credentials or TOKEN as a bearer
 * token, 401 with a basic challenge otherwise; every other path answers 404 with an HTML page.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class ArtifactoryStandIn {

    public static void main(String[] args) throws IOException {
        String basic = "Basic " + Base64.getEncoder().encodeToString((args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8));
        String bearer = "Bearer " + args[3];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (!exchange.getRequestURI().getPath().equals("/artifactory/api")) {
                reply(exchange, 404, "text/html", "<!doctype html><html><body>Not found</body></html>");
            } else if (basic.equals(authorization) || bearer.equals(authorization)) {
                reply(exchange, 200, "application/json", "{\"name\": \"artifactory stand-in\"}");
            } else {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Artifactory\"");
                reply(exchange, 401, "application/json", "{\"errors\": [{\"status\": 401, \"message\": \"Bad credentials\"}]}");
            }
        });
        server.start();
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

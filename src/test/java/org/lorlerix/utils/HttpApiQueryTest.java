/*
 * Checks HttpApiQuery.getHttpResponse against a local HTTP server that reflects each request's
 * Authorization header and body back as JSON, so the tests can see what each query type sent and
 * what comes back when a reply is not JSON.
 */
package org.lorlerix.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpApiQueryTest {

    private static HttpServer server;
    private static String url;

    /** Answers /echo with the request's Authorization header and body, /text with plain text. */
    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back afterwards to build url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The request body is inserted into the reply without quotes, so it must itself be
            // JSON, and an empty body becomes JSON null. A missing Authorization header makes
            // getFirst return null, which is concatenated as the quoted text "null".
            String reply = exchange.getRequestURI().getPath().equals("/text") ? "not json at all"
                    : "{\"authorization\": \"" + exchange.getRequestHeaders().getFirst("Authorization") + "\", \"body\": "
                    + (body.isEmpty() ? "null" : body) + "}";
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length given is the byte count, not the character count, which matters for the
            // multi-byte name sent in the third POST.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @Test
    void getSendsTheTokenAndPostSendsTheParamsAsJson() {
        // Gson's parseString accepts the single quotes, and JsonElement equality ignores key
        // order. A GET is expected to send the token as a "JWT " header with no body, and a POST
        // to send the map as a JSON object with no header.
        assertEquals(JsonParser.parseString("{'authorization': 'JWT t1', 'body': null}"),
                HttpApiQuery.getHttpResponse(url + "/echo", Map.of("token", "t1"), HttpApiQueryType.GET));
        assertEquals(JsonParser.parseString("{'authorization': 'null', 'body': {'name': 'x'}}"),
                HttpApiQuery.getHttpResponse(url + "/echo", Map.of("name", "x"), HttpApiQueryType.POST));
        // Polish and Cyrillic letters must round-trip, so the POST body has to be encoded as UTF-8
        // to match how the handler decodes it.
        assertEquals(JsonParser.parseString("{'authorization': 'null', 'body': {'name': 'Łódź ж'}}"),
                HttpApiQuery.getHttpResponse(url + "/echo", Map.of("name", "Łódź ж"), HttpApiQueryType.POST));
    }

    @Test
    void replyThatIsNotJsonGivesNull() {
        // The server still labels this reply application/json, so the null must come from the body
        // failing to parse, not from the header.
        assertNull(HttpApiQuery.getHttpResponse(url + "/text", Map.of(), HttpApiQueryType.GET));
    }
}

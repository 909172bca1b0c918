/*
 * The HttpUtils verbs that no user-center call reaches: postForm, putJson and delete, against a
 * tiny JDK server that answers in the user center's envelope with what it was sent (for a GET, the
 * query alone, as a plain string under data.data).
 */
package kd.bos.usercenter.sdk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;

import kd.bos.usercenter.sdk.model.UserCenterSdkResult;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpUtilsTest {
    private static HttpServer server;
    private static String url;

    @BeforeAll
    static void startEcho() throws Exception {
        // Port 0 lets the OS pick a free port, and the URL below reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The \A delimiter makes the whole body a single token. An empty body gives no token,
            // which is recorded as "".
            Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
            // A request with no query is recorded as the string "null".
            JSONObject sent = new JSONObject().put("method", exchange.getRequestMethod())
                    .put("query", String.valueOf(exchange.getRequestURI().getQuery()))
                    .put("body", scanner.hasNext() ? scanner.next() : "");
            // The reply uses the code-0 envelope with data.data. A GET gets only its query string
            // there, while every other method gets the whole record of what was sent.
            byte[] reply = new JSONObject().put("code", 0).put("data", new JSONObject().put("data", "GET".equals(exchange.getRequestMethod()) ? sent.get("query") : sent)).toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        // The context "/" catches every path, so "/echo" is arbitrary.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
    }

    @AfterAll
    static void stopEcho() {
        server.stop(0);
    }

    @Test
    void postFormSendsFormBody() {
        UserCenterSdkResult<Map> result = HttpUtils.postForm(url, Collections.singletonMap("name", "张三"), Map.class);
        assertTrue(result.isSuccess());
        assertEquals("POST", result.getData().get("method"));
        // The form body is URL-encoded as UTF-8, so each of the two characters becomes three
        // percent escapes.
        assertEquals("name=%E5%BC%A0%E4%B8%89", result.getData().get("body"));
    }

    @Test
    void putJsonSendsJsonBody() {
        UserCenterSdkResult<Map> result = HttpUtils.putJson(url, Collections.singletonMap("count", 3), Map.class);
        assertEquals("PUT", result.getData().get("method"));
        // The JSON body is compact, with no spaces.
        assertEquals("{\"count\":3}", result.getData().get("body"));
    }

    @Test
    void getMapsPlainStringUnderInnerData() {
        // With null headers and String.class, the plain string under data.data becomes the data
        // itself.
        assertEquals("id=U001", HttpUtils.get(url, Collections.singletonMap("id", "U001"), null, String.class).getData());
    }

    @Test
    void deleteSendsQueryParameters() {
        UserCenterSdkResult<Map> result = HttpUtils.delete(url, Collections.singletonMap("id", "U001"), Map.class);
        assertEquals("DELETE", result.getData().get("method"));
        // delete puts its parameters in the query, not in the body.
        assertEquals("id=U001", result.getData().get("query"));
    }
}

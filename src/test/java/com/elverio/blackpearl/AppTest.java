/*
 * Robolectric tests that start the app, ask the BlackPearl plugin's info method for the local
 * proxy port, and drive that proxy over HTTP. Each test builds its own Page, so the launcher
 * activity and plugin start fresh, and proxyPort must run before any request to learn where the
 * proxy listens. The redirect test stands up a JDK HttpServer as the upstream and checks both what
 * reaches it and what comes back.
 */
package com.elverio.blackpearl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Sends info through the bridge, waits for its answer and fails unless it reports success
     * before reading data.proxyPort.
     */
    private static int proxyPort(Page page) throws Exception {
        JSONObject answer = page.await(page.call("info", new JSONObject()));
        assertTrue(answer.getBoolean("success"));
        return answer.getJSONObject("data").getInt("proxyPort");
    }

    @Test
    public void appStartsAndInfoAnswersTheProxyPort() throws Exception {
        Page page = new Page();
        assertTrue(page.activity instanceof MainActivity);
        assertTrue(proxyPort(page) > 0);
    }

    @Test
    public void proxyFollowsRedirectsAndPassesRangeThrough() throws Exception {
        byte[] file = "0123456789".getBytes(StandardCharsets.US_ASCII);
        List<String> seen = new ArrayList<>();
        // Port 0 lets the system pick a free port, read back later through getAddress.
        HttpServer upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/", exchange -> {
            // Each request records its path, User-Agent and Range, so the test can check both hops
            // of the redirect.
            seen.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent")
                    + " " + exchange.getRequestHeaders().getFirst("Range"));
            if (exchange.getRequestURI().getPath().equals("/start")) {
                exchange.getResponseHeaders().set("Location", "/file");
                // A length of -1 sends the 302 with no body.
                exchange.sendResponseHeaders(302, -1);
            } else {
                // honours "bytes=a-b"
                String[] range = exchange.getRequestHeaders().getFirst("Range").substring(6).split("-");
                // For "bytes=2-5", substring(6) leaves "2-5", giving from 2 and to 5, so 4 bytes
                // "2345" go out with Content-Range "bytes 2-5/10".
                int from = Integer.parseInt(range[0]), to = Integer.parseInt(range[1]);
                exchange.getResponseHeaders().set("Content-Type", "video/mp2t");
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
                exchange.sendResponseHeaders(206, to - from + 1);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(file, from, to - from + 1);
                }
            }
            exchange.close();
        });
        upstream.start();
        try {
            int port = proxyPort(new Page());
            String stream = "http://127.0.0.1:" + upstream.getAddress().getPort() + "/start";
            // The upstream URL travels percent-encoded in the url query parameter.
            HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/?url="
                    + URLEncoder.encode(stream, "UTF-8")).openConnection();
            // This Range must reach the upstream unchanged on the first request and on the
            // redirected one.
            conn.setRequestProperty("Range", "bytes=2-5");

            assertEquals(206, conn.getResponseCode());
            assertEquals("2345", new String(conn.getInputStream().readAllBytes(), StandardCharsets.US_ASCII));
            assertEquals("bytes 2-5/10", conn.getHeaderField("Content-Range"));
            // The upstream sends neither Accept-Ranges nor the CORS header, so the proxy must add
            // them itself.
            assertEquals("bytes", conn.getHeaderField("Accept-Ranges"));
            assertEquals("*", conn.getHeaderField("Access-Control-Allow-Origin"));
            assertEquals("video/mp2t", conn.getContentType());
            assertEquals(4, conn.getContentLength());
            String agent = LocalProxy.USER_AGENT;
            // Both hops carry the proxy's fixed user agent and the original Range, in this order.
            assertEquals(List.of("/start " + agent + " bytes=2-5", "/file " + agent + " bytes=2-5"), seen);
        } finally {
            upstream.stop(0);
        }
    }

    @Test
    public void proxyRejectsAMissingOrNonHttpUrl() throws Exception {
        int port = proxyPort(new Page());
        // A request with no url parameter and one whose url uses ftp must both get 400; the query
        // is the assertion message, so a failure names its case.
        for (String query : new String[] {"/", "/?url=ftp%3A%2F%2F127.0.0.1%2Ffile"}) {
            HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + query).openConnection();
            assertEquals(query, 400, conn.getResponseCode());
        }
    }
}

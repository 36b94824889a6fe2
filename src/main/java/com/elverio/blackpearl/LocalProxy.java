/*
 * Runs a small HTTP relay on the loopback interface. An acceptor thread hands each connection to a
 * pooled worker. handle() reads the request line and any Range header, and open() fetches the
 * target while following redirects by hand. writeHead() and a byte copy then send the upstream
 * status, headers and body back. Every reply is marked Connection: close, so each socket serves
 * exactly one request.
 */
package com.elverio.blackpearl;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 127.0.0.1 HTTP pass-through proxy.
 *
 * A request of the form /?url=<stream> is fetched by the proxy, which follows
 * redirects itself (keeping the Range header on every hop) and streams the
 * bytes back with CORS open.
 */
class LocalProxy {

    private static final String TAG = "BlackPearlProxy";
    /**
     * Allows five redirects: hops 0 to 4 may follow a Location, so a chain makes at most six
     * requests before the last response is returned as is.
     */
    private static final int MAX_REDIRECTS = 5;
    static final String USER_AGENT = "VLC/3.0.20 LibVLC/3.0.20";

    private ServerSocket server;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    /** Starts listening on an ephemeral port; returns the port. */
    int start() throws Exception {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    pool.execute(() -> handle(client));
                } catch (Exception e) {
                    // accept() throws once the server socket is closed; that case is silent and
                    // ends the loop.
                    if (!server.isClosed()) Log.w(TAG, "accept failed", e);
                }
            }
        }, "BlackPearlProxy");
        // A daemon thread does not keep the process alive on its own.
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    private void handle(Socket client) {
        HttpURLConnection conn = null;
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            if (requestLine == null) return;

            String range = null;
            String line;
            // Headers are read up to the blank line that ends them. Only Range is kept, matched
            // case-insensitively, and a later Range line replaces an earlier one.
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                if (line.toLowerCase().startsWith("range:")) {
                    range = line.substring(6).trim();
                }
            }

            OutputStream out = socket.getOutputStream();

            String[] parts = requestLine.split(" ");
            String streamUrl = parts.length > 1
                    ? Uri.parse("http://local" + parts[1]).getQueryParameter("url")
                    : null;
            if (streamUrl == null
                    || (!streamUrl.startsWith("http://") && !streamUrl.startsWith("https://"))) {
                // A missing or non-http(s) target gets a bare 400 head with no body.
                writeHead(out, 400, null, -1, null);
                return;
            }

            conn = open(streamUrl, range);
            int status = conn.getResponseCode();
            // Statuses of 400 and above carry their body on the error stream, which may be null;
            // hence the check before copying.
            InputStream body = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            // A content length of -1 means unknown and is left out; because the connection closes,
            // the end of the stream then marks the end of the body.
            writeHead(out, status, conn.getContentType(),
                    conn.getContentLengthLong(), conn.getHeaderField("Content-Range"));

            if (body != null) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = body.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            out.flush();
        } catch (Exception e) {
            // Client disconnects and upstream failures both end here, with nothing more written to
            // the client.
            Log.d(TAG, "request ended: " + e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Follows up to MAX_REDIRECTS hops, keeping the Range header on every hop.
     * Past that limit the last redirect response is returned as is.
     */
    private HttpURLConnection open(String url, String range) throws Exception {
        for (int hop = 0; ; hop++) {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("User-Agent", USER_AGENT);
            if (range != null) conn.setRequestProperty("Range", range);

            int status = conn.getResponseCode();
            String location = conn.getHeaderField("Location");
            if (status >= 300 && status < 400 && location != null && hop < MAX_REDIRECTS) {
                // Location may be relative, so it is resolved against the current URL; the
                // previous connection is disconnected before the next hop.
                url = new URL(new URL(url), location).toString();
                conn.disconnect();
                continue;
            }
            return conn;
        }
    }

    private static void writeHead(OutputStream out, int status, String contentType,
                                  long contentLength, String contentRange) throws Exception {
        StringBuilder head = new StringBuilder()
                .append("HTTP/1.1 ").append(status).append(" OK\r\n")
                .append("Access-Control-Allow-Origin: *\r\n")
                .append("Connection: close\r\n");
        if (contentType != null) head.append("Content-Type: ").append(contentType).append("\r\n");
        if (contentLength >= 0) head.append("Content-Length: ").append(contentLength).append("\r\n");
        if (contentRange != null) {
            // Accept-Ranges is sent only when upstream returned a Content-Range, that is, for
            // ranged replies.
            head.append("Content-Range: ").append(contentRange).append("\r\n")
                    .append("Accept-Ranges: bytes\r\n");
        }
        head.append("\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
    }
}

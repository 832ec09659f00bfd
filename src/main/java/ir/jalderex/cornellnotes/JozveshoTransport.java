/*
 * Sends HTTP requests and turns each reply into an immutable Response holding the status, the
 * decoded body and the headers. Callers use the interface. HttpUrlConnection implements it over
 * HttpURLConnection objects obtained from a ConnectionFactory, so tests can supply their own
 * connections. Every verb funnels into request, which derives connect and total budgets from the
 * caller's timeouts, configures the connection, writes any body, then passes the stream that fits
 * the status to readBodyWithDeadlines. That reader enforces a size cap, an interrupt check, a
 * limit on whitespace-only replies and an overall deadline, on top of the socket's own read
 * timeout.
 */
package ir.jalderex.cornellnotes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

interface JozveshoTransport {
    Response post(String url, Map<String, String> headers, byte[] body,
                  int connectTimeoutMs, int readTimeoutMs) throws IOException;

    Response get(String url, Map<String, String> headers,
                 int connectTimeoutMs, int readTimeoutMs) throws IOException;

    /**
     * Implementations without a DELETE override fail with IOException and send nothing.
     */
    default Response delete(String url, Map<String, String> headers,
                            int connectTimeoutMs, int readTimeoutMs)
            throws IOException {
        throw new IOException("Delete is not implemented by this test transport");
    }

    /**
     * The constructor substitutes an empty body for null and copies the header map and each value
     * list, so later changes to the source map cannot reach this object.
     */
    final class Response {
        final int statusCode;
        final String body;
        final Map<String, List<String>> headers;

        Response(int statusCode, String body, Map<String, List<String>> headers) {
            this.statusCode = statusCode;
            this.body = body == null ? "" : body;
            // LinkedHashMap keeps the source iteration order, and a null value list becomes an
            // empty list, so header() can call isEmpty without a null check.
            Map<String, List<String>> copy = new LinkedHashMap<>();
            if (headers != null) for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                List<String> values = e.getValue();
                copy.put(e.getKey(), values == null ? Collections.emptyList()
                        : Collections.unmodifiableList(new ArrayList<>(values)));
            }
            this.headers = Collections.unmodifiableMap(copy);
        }

        /**
         * Case-insensitive lookup that returns the first value of the first matching entry that
         * has any values. It returns null when the name is null or nothing matches. The scan is
         * linear because keys keep their original case, and a null key in the map never matches
         * because equalsIgnoreCase(null) is false.
         */
        String header(String name) {
            if (name == null) return null;
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (name.equalsIgnoreCase(e.getKey()) && !e.getValue().isEmpty())
                    return e.getValue().get(0);
            }
            return null;
        }
    }

    final class HttpUrlConnection implements JozveshoTransport {
        /**
         * Seam for supplying connections: request calls open once per call and disconnects the
         * result when done.
         */
        interface ConnectionFactory {
            HttpURLConnection open(String url) throws IOException;
        }

        private final ConnectionFactory connections;

        /**
         * The default factory opens the URL with the platform handler and rejects any connection
         * that is not an HttpURLConnection. HTTPS connections are a subclass, so they pass.
         */
        HttpUrlConnection() {
            this(url -> {
                URLConnection connection = new URL(url).openConnection();
                if (!(connection instanceof HttpURLConnection)) {
                    throw new IOException("Unsupported transport protocol");
                }
                return (HttpURLConnection) connection;
            });
        }

        HttpUrlConnection(ConnectionFactory connections) {
            if (connections == null) throw new NullPointerException("connections");
            this.connections = connections;
        }

        @Override
        public Response post(String url, Map<String, String> headers, byte[] body,
                             int connectTimeoutMs, int readTimeoutMs)
                throws IOException {
            // A null POST body becomes an empty array, so a zero-length body is still written with
            // Content-Length 0. GET and DELETE pass null and never open an output stream.
            return request("POST", url, headers, body == null ? new byte[0] : body,
                    connectTimeoutMs, readTimeoutMs);
        }

        @Override
        public Response get(String url, Map<String, String> headers,
                            int connectTimeoutMs, int readTimeoutMs)
                throws IOException {
            return request("GET", url, headers, null, connectTimeoutMs, readTimeoutMs);
        }

        @Override
        public Response delete(String url, Map<String, String> headers,
                               int connectTimeoutMs, int readTimeoutMs)
                throws IOException {
            return request("DELETE", url, headers, null, connectTimeoutMs, readTimeoutMs);
        }

        /**
         * Both timeouts must be positive, or IllegalArgumentException is thrown before any
         * connection opens. Redirect responses are returned as they are, never followed.
         */
        private Response request(String method, String url, Map<String, String> headers,
                                 byte[] body, int connectTimeoutMs,
                                 int readTimeoutMs) throws IOException {
            if (connectTimeoutMs <= 0 || readTimeoutMs <= 0) {
                throw new IllegalArgumentException("Timeouts must be positive");
            }
            long started = System.nanoTime();
            // The total budget is the larger of the read timeout plus 10000 ms and 135% of the
            // read timeout. For example, 20000 gives max(30000, 27000) = 30000, and 40000 gives
            // max(50000, 54000) = 54000. The two curves cross near 28571 ms.
            long totalDeadlineMs = Math.max(10000L + readTimeoutMs,
                    Math.round(readTimeoutMs * 1.35));
            // The connect timeout is capped by the larger of 5000 and the read timeout. Connect
            // 15000 with read 3000 gives min(15000, 5000) = 5000, while connect 2000 with read
            // 30000 stays 2000.
            int connectMs = Math.min(
                    connectTimeoutMs, Math.max(5000, readTimeoutMs));
            HttpURLConnection connection = connections.open(url);
            try {
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(connectMs);
                connection.setReadTimeout(readTimeoutMs);
                connection.setRequestMethod(method);
                connection.setUseCaches(false);
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                if (body != null) {
                    connection.setDoOutput(true);
                    // Fixed-length streaming sends Content-Length instead of buffering the whole
                    // body in the connection, so exactly body.length bytes must then be written.
                    connection.setFixedLengthStreamingMode(body.length);
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(body);
                    }
                }
                int status = connection.getResponseCode();
                // Statuses of 400 and above read the error stream, which may be null when there is
                // no body; readBodyWithDeadlines turns null into an empty string.
                InputStream stream = status >= 400
                        ? connection.getErrorStream() : connection.getInputStream();
                long elapsedMs = Math.max(
                        0L, (System.nanoTime() - started) / 1_000_000L);
                // This is the time left after connecting and receiving headers, floored at 5000 ms
                // so a slow start still leaves room to read. Total 30000 with 27000 elapsed gives
                // max(5000, 3000) = 5000. The whitespace limit passed next is the read timeout
                // clamped to this remaining time but never under 4000 ms: read 30000 with 38500
                // remaining gives 30000.
                long deadlineRemainingMs = Math.max(
                        5000L,
                        totalDeadlineMs - elapsedMs);
                // The connection read timeout only bounds silence; this separate
                // clock bounds the total time spent reading the body.
                String responseBody = readBodyWithDeadlines(
                        stream,
                        Math.max(4000L,
                                Math.min(readTimeoutMs, deadlineRemainingMs)),
                        deadlineRemainingMs);
                // The header map is copied by Response before the finally block disconnects.
                return new Response(status, responseBody, connection.getHeaderFields());
            } finally {
                // Runs on success and failure alike, releasing the connection even when the body
                // read throws.
                connection.disconnect();
            }
        }

        /**
         * Reads the whole stream into memory, decodes it as UTF-8 and always closes the stream.
         * Both clocks are checked only after a read returns, so a single blocked read is bounded
         * by the socket read timeout, not by these limits.
         */
        static String readBodyWithDeadlines(InputStream raw, long whitespaceMs,
                                             long totalMs) throws IOException {
            if (raw == null) return "";
            long started = System.nanoTime();
            // The whitespace limit is at least 1 ms, and the total limit is never shorter than it.
            // For example, whitespaceMs 30000 with totalMs 10000 gives a total limit of 30000 ms.
            long whitespaceLimitNs = Math.max(1L, whitespaceMs) * 1_000_000L;
            long totalLimitNs = Math.max(whitespaceLimitNs, totalMs * 1_000_000L);
            try (InputStream input = raw; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                boolean substantive = false;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked after each successful read; isInterrupted leaves the thread's
                    // interrupt flag set.
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    // The 16777216-byte cap (16 MiB) is checked before writing, so the buffer
                    // never grows past it; a body of exactly that size is accepted.
                    if (output.size() + read > 16777216) {
                        throw new IOException("Response exceeds local read limit");
                    }
                    // Once one byte other than space, LF, CR or tab is seen, the flag stays true
                    // and later chunks skip this scan.
                    if (!substantive) {
                        // Whitespace-only data must not keep the read alive past
                        // the whitespace limit.
                        for (int i = 0; i < read; i++) {
                            byte value = buffer[i];
                            if (value != ' ' && value != '\n'
                                    && value != '\r' && value != '\t') {
                                substantive = true;
                                break;
                            }
                        }
                    }
                    output.write(buffer, 0, read);
                    long elapsed = System.nanoTime() - started;
                    // Example: a server sending a newline every second with a 4000 ms whitespace
                    // limit fails on the first read that returns at or after 4000 ms. If real data
                    // arrived earlier, only the total limit applies.
                    if (!substantive && elapsed >= whitespaceLimitNs) {
                        throw new SocketTimeoutException(
                                "HTTP response stalled on keepalive whitespace after "
                                        + (elapsed / 1_000_000L) + " ms");
                    }
                    // Applies to substantive data too, so a steady but slow body is still cut off
                    // at the total limit.
                    if (elapsed >= totalLimitNs) {
                        throw new SocketTimeoutException(
                                "HTTP total read deadline exceeded after "
                                        + (elapsed / 1_000_000L) + " ms");
                    }
                }
                // Malformed UTF-8 sequences are replaced rather than rejected by this String
                // constructor.
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        }
    }
}

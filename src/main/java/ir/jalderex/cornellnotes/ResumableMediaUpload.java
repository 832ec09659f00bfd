/*
 * Uploads bytes from a Source to a resumable upload session in chunks and returns the file URI
 * from the final JSON response. upload reads each chunk at the current offset, posts it with
 * offset and command headers, and finalizes on the chunk that reaches totalBytes. After an I/O or
 * retryable HTTP failure it waits through Pause, queries the session, and then either returns the
 * finished URI or resumes from the byte count the session reports. Thread interruption is checked
 * on each pass and surfaces as InterruptedException.
 */
package ir.jalderex.cornellnotes;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

final class ResumableMediaUpload {
    /**
     * Default chunk size of 8 MiB, which is also the smallest chunk resolvedChunkBytes will
     * return.
     */
    static final int CHUNK_BYTES = 8 * 1024 * 1024;
    private static final int MAX_CHUNK_BYTES = 32 * 1024 * 1024;

    /**
     * Must return a stream positioned at the given byte offset, because after a status query the
     * upload resumes from whatever count the session acknowledged.
     */
    interface Source {
        InputStream open(long offset) throws IOException;
    }

    /**
     * All retry delays go through this callback rather than a direct sleep.
     */
    interface Pause {
        void waitMillis(long milliseconds) throws InterruptedException;
    }

    /**
     * Carries the non-2xx response so the retry logic can read its status code.
     */
    static final class HttpFailure extends IOException {
        final JozveshoTransport.Response response;

        HttpFailure(JozveshoTransport.Response response) {
            super("Upload HTTP " + response.statusCode);
            this.response = response;
        }
    }

    /**
     * A non-positive request gives 8 MiB, and larger requests are capped at 32 MiB. A smaller
     * request is rounded up to the first multiple of itself that is at least 8 MiB: 3 MiB gives
     * ceil(8/3)=3, so 9 MiB.
     */
    static int resolvedChunkBytes(int requestedChunkBytes) {
        final int minimum = CHUNK_BYTES;
        if (requestedChunkBytes <= 0) return minimum;
        if (requestedChunkBytes >= minimum) {
            return Math.min(requestedChunkBytes, MAX_CHUNK_BYTES);
        }
        // The int sum cannot overflow here because requestedChunkBytes is below 8 MiB on this
        // path.
        final long alignedChunk =
                (long) (requestedChunkBytes + minimum - 1) / requestedChunkBytes * requestedChunkBytes;
        return (int) Math.min(alignedChunk, (long) MAX_CHUNK_BYTES);
    }

    static String upload(
            JozveshoTransport transport,
            String sessionUrl,
            long totalBytes,
            Source source,
            Pause pause) throws Exception {
        return upload(transport, sessionUrl, totalBytes, 0, source, pause);
    }

    /**
     * The failure count is reset after each accepted chunk, so each chunk gets up to three
     * retries.
     */
    static String upload(
            JozveshoTransport transport,
            String sessionUrl,
            long totalBytes,
            int requestedChunkBytes,
            Source source,
            Pause pause) throws Exception {
        final int chunkBytes = resolvedChunkBytes(requestedChunkBytes);
        long offset = 0;
        int failures = 0;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // With totalBytes of zero, expected is 0 and the first pass sends an empty
                // finalize request.
                final int expected = (int) Math.min((long) chunkBytes, totalBytes - offset);
                final byte[] buffer = read(source, offset, expected);
                final long uploadedEnd = offset + expected;
                final boolean finalizing = uploadedEnd == totalBytes;
                final Map<String, String> headers = new LinkedHashMap<>();
                headers.put("X-Goog-Upload-Offset", Long.toString(offset));
                headers.put("X-Goog-Upload-Command", finalizing ? "upload, finalize" : "upload");
                headers.put("Content-Type", "application/octet-stream");
                final JozveshoTransport.Response response =
                        transport.post(sessionUrl, headers, buffer, 15000, 60000);
                requireSuccess(response);
                final String status = response.header("X-Goog-Upload-Status");
                // A finalize reply whose status header is present but not "final" throws inside
                // the try, so it is retried like any other I/O failure.
                if (finalizing) {
                    if (status != null && !"final".equalsIgnoreCase(status)) {
                        throw new IOException("Upload not finalized");
                    }
                    return fileUri(response.body);
                }
                offset = uploadedEnd;
                failures = 0;
            } catch (IOException exception) {
                // read raises InterruptedIOException while the interrupt flag stays set, so an
                // interrupt during reading ends up here as InterruptedException rather than being
                // retried.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                // Only rate limits and server errors are retried; other HTTP
                // failures propagate with their status.
                if (exception instanceof HttpFailure) {
                    final int status = ((HttpFailure) exception).response.statusCode;
                    if (status != 429 && status < 500) throw exception;
                }
                // The fourth consecutive failure is rethrown. Failures one to three wait 2, 5 and
                // 10 seconds before the session is queried.
                if (++failures > 3) throw exception;
                pause.waitMillis(new long[]{2000, 5000, 10000}[failures - 1]);
                final JozveshoTransport.Response status;
                // A failing status query is not retried; its exception leaves upload directly.
                try {
                    status = transport.post(sessionUrl, Collections.singletonMap(
                                    "X-Goog-Upload-Command", "query"), new byte[0],
                            20000, 60000);
                    requireSuccess(status);
                } catch (IOException queryException) {
                    throw queryException;
                }
                // The session may already have finished, for example when a finalize reply was
                // lost, so its body is used as the result.
                if ("final".equalsIgnoreCase(status.header("X-Goog-Upload-Status"))) {
                    return fileUri(status.body);
                }
                if (!"active".equalsIgnoreCase(status.header("X-Goog-Upload-Status"))) {
                    throw new IOException("Upload session unavailable");
                }
                try {
                    // Any status header other than "final" or "active" has already thrown above.
                    // If received equals totalBytes, the next pass computes expected as 0 and
                    // sends an empty finalize. A missing, unparsable or out-of-range count becomes
                    // an IOException that is not caught again.
                    final long received = Long.parseLong(status.header("X-Goog-Upload-Size-Received"));
                    if (received < 0 || received > totalBytes) throw new NumberFormatException();
                    offset = received;
                } catch (RuntimeException queryException) {
                    throw new IOException("Invalid upload acknowledgement");
                }
            }
        }
        throw new InterruptedException();
    }

    /**
     * Reads exactly length bytes starting at offset, or throws EOFException if the stream ends
     * early.
     */
    private static byte[] read(Source source, long offset, int length) throws IOException {
        try (InputStream input = source.open(offset)) {
            // try-with-resources skips closing a null resource, so this check is what rejects a
            // null stream.
            if (input == null) throw new IOException("Missing upload source");
            final ByteArrayOutputStream out = new ByteArrayOutputStream(length);
            // The copy buffer holds at most 64 KiB and at least 1 byte. For length 0 the loop
            // never runs and an empty array is returned.
            final byte[] buffer = new byte[Math.min(64 * 1024, Math.max(1, length))];
            while (out.size() < length) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException();
                }
                final int read = input.read(buffer, 0, Math.min(buffer.length, length - out.size()));
                if (read < 0) throw new EOFException("Upload source ended early");
                // A zero-byte read loops again without progress.
                if (read == 0) continue;
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    /**
     * Reads file.uri from the JSON body. JSON errors propagate, and an empty URI is rejected.
     */
    private static String fileUri(String body) throws Exception {
        final String uri = new JSONObject(body).getJSONObject("file").getString("uri");
        if (uri.isEmpty()) throw new IOException("Missing uploaded file resource");
        return uri;
    }

    /**
     * Only 2xx counts as success. Anything else becomes an HttpFailure.
     */
    private static void requireSuccess(JozveshoTransport.Response response) throws HttpFailure {
        if (response.statusCode < 200 || response.statusCode >= 300) throw new HttpFailure(response);
    }
}

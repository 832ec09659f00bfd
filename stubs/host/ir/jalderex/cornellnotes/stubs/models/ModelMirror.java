/*
 * Stand-in for the model download server (the writer and speech model files on their hosting
 * site, which can't be had here) and for the transfer that the system DownloadManager does on a
 * device. Under Robolectric, ShadowDownloadManager only records requests, so deliver() plays the
 * transfer: for each recorded request that is still pending it fetches the file of the same name
 * from this mirror's HTTP server on 127.0.0.1, writes it to the request's destination and marks
 * the request successful, or failed when the mirror has no such file. The mirror holds only files
 * published to it at run time (made by the test or the launcher), so the app's own size and
 * SHA-256 check in ModelFiles decides what becomes of them.
 */
package ir.jalderex.cornellnotes.stubs.models;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

public final class ModelMirror implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public ModelMirror() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            byte[] body = files.get(name);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            }
            exchange.close();
        });
        server.start();
    }

    /** Serves content under the file name that ends a model's download address. */
    public void publish(String fileName, byte[] content) {
        files.put(fileName, content.clone());
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Carries out every pending request of the app's DownloadManager against this mirror and
     * returns how many it finished successfully.
     */
    public int deliver(Context context) throws IOException {
        DownloadManager manager =
                (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = Shadow.extract(manager);
        List<Long> ids = new ArrayList<>();
        try (Cursor rows = manager.query(new DownloadManager.Query())) {
            while (rows.moveToNext()) {
                ids.add(rows.getLong(rows.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)));
            }
        }
        int done = 0;
        for (long id : ids) {
            DownloadManager.Request request = shadow.getRequest(id);
            ShadowDownloadManager.ShadowRequest state = Shadow.extract(request);
            // A fresh request has status 0 under the shadow; pending ones are taken as well.
            if (state.getStatus() != 0 && state.getStatus() != DownloadManager.STATUS_PENDING) continue;
            byte[] body = fetch(state.getUri().getLastPathSegment());
            if (body == null) {
                state.setStatus(DownloadManager.STATUS_FAILED);
                continue;
            }
            File target = new File(Uri.parse(state.getDestination().toString()).getPath());
            target.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(target)) { out.write(body); }
            state.setTotalSize(body.length);
            state.setBytesSoFar(body.length);
            state.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            done++;
        }
        return done;
    }

    private byte[] fetch(String name) throws IOException {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(base() + name).openConnection();
        try {
            if (connection.getResponseCode() != 200) return null;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

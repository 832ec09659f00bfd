/*
 * Finds one educational image for a query on Wikimedia Commons, saves it in a directory cache, and
 * returns the file along with the metadata of the chosen candidate. `candidates` turns an API
 * response into uniform candidate objects. `ScientificImagePolicy` picks one of them, and
 * `downloadSelected` fetches, validates and caches it. Every network read goes through `readUrl`,
 * which checks each URL and each redirect hop against the allowed hosts and caps the response
 * size, while `readBounded` applies that cap as the stream is read. The public entry points return
 * null on failures and on thread interrupts instead of throwing.
 */
package ir.jalderex.cornellnotes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScientificImageSearch {
    private ScientificImageSearch() {
    }

    /**
     * Pairs the cached image file with the candidate JSON it was downloaded for, so callers can
     * show the author, license and source next to the image.
     */
    static final class Result {
        final File file;
        final JSONObject source;

        Result(File file, JSONObject source) {
            this.file = file;
            this.source = source;
        }
    }

    static Result find(String query, String feature, File dir) {
        // The trimmed query must have at least 3 characters and the untrimmed query at most 240,
        // so surrounding whitespace counts toward the upper limit. No request is made when these
        // checks fail.
        if (query == null || query.trim().length() < 3 || query.length() > 240 || dir == null || Thread.currentThread().isInterrupted()) {
            return null;
        }
        try {
            String url = "https://commons.wikimedia.org/w/api.php?action=query&generator=search&gsrnamespace=6"
                    + "&gsrlimit=8&prop=imageinfo&iiprop=url%7Csize%7Cmime%7Cthumbmime%7Cextmetadata"
                    + "&iiurlwidth=1200&iiextmetadatafilter=ImageDescription%7CObjectName%7CArtist%7CLicenseShortName%7CLicenseUrl"
                    + "&format=json&formatversion=2&gsrsearch=" + URLEncoder.encode(query.trim(), "UTF-8");
            // The API response is capped at 1 MiB. Anything larger makes `readUrl` throw, and the
            // catch below turns that into null.
            JSONObject root = new JSONObject(new String(readUrl(url, 1024 * 1024, false), StandardCharsets.UTF_8));
            JSONObject selected = ScientificImagePolicy.choose(query, feature, candidates(root));
            if (selected == null || Thread.currentThread().isInterrupted()) {
                return null;
            }
            return downloadSelected(selected, dir);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Looks up an image for a slide in two stages: first the lead images of matching Wikipedia
     * articles, then Commons searches on the query and a shortened variant. `strict` is only
     * passed on to `ScientificImagePolicy.chooseForSlide`, whose last argument is true only for
     * Wikipedia-stage candidates. The first candidate that downloads and validates is returned.
     */
    static Result findForSlide(String query, String feature, boolean strict, File dir) {
        if (query == null || query.trim().length() < 3 || query.length() > 240 || dir == null || Thread.currentThread().isInterrupted()) {
            return null;
        }
        query = query.trim();
        try {
            // Page images from Wikipedia first; text in Arabic script is looked up on the Persian Wikipedia.
            boolean persian = query.matches("(?s).*[\\u0600-\\u06FF].*");
            String wikiHost = persian ? "fa.wikipedia.org" : "en.wikipedia.org";
            String wikiSearch = "https://" + wikiHost + "/w/api.php?action=query&generator=search&gsrlimit=4"
                    + "&prop=pageimages&piprop=name&format=json&formatversion=2&gsrsearch=" + URLEncoder.encode(query, "UTF-8");
            JSONObject wikiRoot = new JSONObject(new String(readUrl(wikiSearch, 512 * 1024, false), StandardCharsets.UTF_8));
            JSONArray wikiPages = wikiRoot.optJSONObject("query") == null ? null : wikiRoot.optJSONObject("query").optJSONArray("pages");
            StringBuilder wikiTitles = new StringBuilder();
            int added = 0;
            // Keeps at most 4 image names, skipping pages without a lead image and names
            // containing logo, icon, flag or commons. For example, the names A.jpg, Flag_x.svg and
            // B.png give the titles `File:A.jpg|File:B.png`, all sent in one imageinfo request.
            for (int i = 0; wikiPages != null && i < wikiPages.length() && added < 4; i++) {
                JSONObject page = wikiPages.optJSONObject(i);
                String img = page == null ? "" : page.optString("pageimage", "").trim();
                if (img.isEmpty()) continue;
                String lower = img.toLowerCase(Locale.ROOT);
                if (lower.contains("logo") || lower.contains("icon")
                        || lower.contains("flag") || lower.contains("commons")) continue;
                if (wikiTitles.length() > 0) wikiTitles.append("|");
                wikiTitles.append("File:").append(img);
                added++;
            }
            if (wikiTitles.length() > 0 && !Thread.currentThread().isInterrupted()) {
                String imageUrl = "https://commons.wikimedia.org/w/api.php?action=query"
                        + "&titles=" + URLEncoder.encode(wikiTitles.toString(), "UTF-8")
                        + "&prop=imageinfo&iiprop=url%7Csize%7Cmime%7Cthumbmime%7Cextmetadata"
                        + "&iiurlwidth=1200&iiextmetadatafilter=ImageDescription%7CObjectName%7CArtist%7CLicenseShortName%7CLicenseUrl"
                        + "&format=json&formatversion=2";
                JSONObject imgRoot = new JSONObject(new String(readUrl(imageUrl, 1024 * 1024, false), StandardCharsets.UTF_8));
                JSONObject selected = ScientificImagePolicy.chooseForSlide(query, feature, candidates(imgRoot), strict, true);
                if (selected != null) {
                    Result wikiResult = downloadSelected(selected, dir);
                    // A null download, such as one whose bytes fail validation, falls through to
                    // the Commons searches instead of ending the lookup.
                    if (wikiResult != null) return wikiResult;
                }
            }
        } catch (Exception ignored) {
        }
        // Fallback: try Commons with the original query and shorter variants
        String[] queries = buildFallbackQueries(query);
        // The Wikipedia stage swallows every exception so that these searches still run. Each
        // variant has its own try block, so one failing request does not stop the next.
        for (String q : queries) {
            if (Thread.currentThread().isInterrupted()) return null;
            try {
                String url = "https://commons.wikimedia.org/w/api.php?action=query&generator=search&gsrnamespace=6"
                        + "&gsrlimit=12&prop=imageinfo&iiprop=url%7Csize%7Cmime%7Cthumbmime%7Cextmetadata"
                        + "&iiurlwidth=1200&iiextmetadatafilter=ImageDescription%7CObjectName%7CArtist%7CLicenseShortName%7CLicenseUrl"
                        + "&format=json&formatversion=2&gsrsearch=" + URLEncoder.encode(q, "UTF-8");
                JSONObject root = new JSONObject(new String(readUrl(url, 1024 * 1024, false), StandardCharsets.UTF_8));
                // Candidates are scored against the variant `q` rather than the full query. Up to
                // 12 matches are requested, which is also the most that `candidates` reads.
                JSONObject selected = ScientificImagePolicy.chooseForSlide(q, feature, candidates(root), strict, false);
                if (selected != null) {
                    Result result = downloadSelected(selected, dir);
                    if (result != null) return result;
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * For the trimmed query "cell membrane structure diagram" this yields that query and "cell
     * membrane". A query of one or two words yields only itself, so it is never searched twice.
     */
    private static String[] buildFallbackQueries(String query) {
        // Try increasingly shorter versions of the query
        String[] words = query.split("\\s+");
        if (words.length <= 2) return new String[]{query};
        // Try the full query, then its first two words
        return new String[]{query, words[0] + " " + words[1]};
    }

    /**
     * Returns null when the directory cannot be created, the bytes fail validation, or the final
     * rename fails. Network and I/O errors propagate to the caller's catch.
     */
    private static Result downloadSelected(JSONObject selected, File dir) throws Exception {
        if (selected == null || Thread.currentThread().isInterrupted()) return null;
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        String imageUrl = selected.getString("imageUrl");
        // Any MIME type other than image/png is saved with a .jpg name and checked against JPEG
        // markers.
        String extension = "image/png".equals(selected.optString("mime")) ? ".png" : ".jpg";
        StringBuilder hex = new StringBuilder();
        // The cache name is the lowercase hex SHA-256 of the image URL, so the same URL always
        // maps to the same file, whatever the query was.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(imageUrl.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        File cached = new File(dir, "scientific-image-" + hex + extension);
        // A cached file is reused only when its size is within the bounds a fresh download must
        // meet and its bytes still validate. Otherwise the image is fetched again.
        if (cached.isFile() && cached.length() > 2048 && cached.length() <= 6 * 1024 * 1024) {
            try (InputStream stream = new FileInputStream(cached)) {
                if (validImage(readBounded(stream, 6 * 1024 * 1024), extension)) return new Result(cached, selected);
            }
        }
        byte[] bytes = readUrl(imageUrl, 6 * 1024 * 1024, true);
        if (!validImage(bytes, extension)) return null;
        // Bytes go first to a temporary .part file in the same directory and are then renamed, so
        // the cached name only ever appears with complete content.
        File partial = File.createTempFile("scientific-image-", ".part", dir);
        try {
            try (FileOutputStream stream = new FileOutputStream(partial)) { stream.write(bytes); }
            if (Thread.currentThread().isInterrupted() || !partial.renameTo(cached)) return null;
            return new Result(cached, selected);
        } finally {
            // Removes the temporary file when writing, the interrupt check or the rename stopped
            // short. After a successful rename the file no longer exists under the temporary name.
            if (partial.exists()) partial.delete();
        }
    }

    /**
     * Flattens an imageinfo response into the candidate fields that `ScientificImagePolicy` and
     * `downloadSelected` read. Only the first 12 pages are examined. Pages without imageinfo, with
     * a non-image MIME type, or without extmetadata are dropped, so the result may be empty.
     */
    static JSONArray candidates(JSONObject root) throws Exception {
        JSONArray result = new JSONArray();
        JSONObject query = root.optJSONObject("query");
        JSONArray pages = query == null ? null : query.optJSONArray("pages");
        for (int i = 0; pages != null && i < Math.min(12, pages.length()); i++) {
            JSONObject page = pages.optJSONObject(i);
            JSONArray infos = page == null ? null : page.optJSONArray("imageinfo");
            JSONObject info = infos == null ? null : infos.optJSONObject(0);
            if (info == null || !info.optString("mime").startsWith("image/")) continue;
            JSONObject meta = info.optJSONObject("extmetadata");
            if (meta == null) continue;
            // The thumbnail fields produced by `iiurlwidth=1200` are preferred for the URL, MIME
            // type and dimensions. The original file's values are used when no thumbnail was
            // returned.
            String preferred = info.optString("thumburl", info.optString("url"));
            result.put(new JSONObject()
                    .put("title", ScientificImagePolicy.plain(page.optString("title").replaceFirst("^File:", "")))
                    .put("description", value(meta, "ImageDescription"))
                    .put("author", value(meta, "Artist"))
                    .put("license", value(meta, "LicenseShortName"))
                    .put("licenseUrl", value(meta, "LicenseUrl"))
                    .put("sourceUrl", info.optString("descriptionurl"))
                    .put("imageUrl", preferred)
                    .put("mime", info.optString("thumbmime", info.optString("mime")))
                    .put("width", info.optInt("thumbwidth", info.optInt("width")))
                    .put("height", info.optInt("thumbheight", info.optInt("height"))));
        }
        return result;
    }

    private static String value(JSONObject meta, String named) {
        JSONObject value = meta.optJSONObject(named);
        return value == null ? "" : ScientificImagePolicy.plain(value.optString("value"));
    }

    /**
     * Accepts only https URLs on the three API hosts, with no user info and no explicit port. A
     * URI that fails to parse is rejected.
     */
    private static boolean approvedApiUrl(String value) {
        try {
            java.net.URI uri = new java.net.URI(value);
            String host = uri.getHost();
            return "https".equals(uri.getScheme()) && uri.getUserInfo() == null && uri.getPort() == -1
                    && ("commons.wikimedia.org".equals(host) || "en.wikipedia.org".equals(host) || "fa.wikipedia.org".equals(host));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Follows redirects by hand so that every hop is checked again: image URLs against
     * `ScientificImagePolicy.imageUrl`, API URLs against `approvedApiUrl`. The loop makes 3
     * passes, so at most 2 redirects are followed, and a third redirect response ends in "Too many
     * redirects".
     */
    private static byte[] readUrl(String value, int cap, boolean image) throws Exception {
        for (int redirects = 0; redirects < 3; redirects++) {
            if (image && !ScientificImagePolicy.imageUrl(value)) throw new IOException("Unapproved image host");
            if (!image && !approvedApiUrl(value)) throw new IOException("Unapproved api host");
            HttpURLConnection connection = (HttpURLConnection) new URL(value).openConnection();
            try {
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(12000);
                connection.setRequestProperty("User-Agent", "Jozvesho/7.7 (https://app.example; educational-slides)");
                connection.setRequestProperty("Accept", image ? "image/png,image/jpeg" : "application/json");
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == 307 || status == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null || location.trim().isEmpty()) throw new IOException("Empty redirect");
                    // A relative Location header is resolved against the current URL before the
                    // next pass checks it.
                    value = new URL(new URL(value), location.trim()).toString();
                    continue;
                }
                if (status != HttpURLConnection.HTTP_OK) throw new IOException("Image lookup unavailable (" + status + ")");
                long declared = connection.getContentLengthLong();
                // A declared length over the cap is rejected before any body is read. When no
                // length is declared (-1), `readBounded` alone enforces the cap.
                if (declared > cap) throw new IOException("Image response too large");
                try (InputStream stream = connection.getInputStream()) {
                    byte[] bytes = readBounded(stream, cap);
                    // When a length was declared, the body must match it exactly. For example,
                    // 5000 declared but 4000 read throws "Incomplete response".
                    if (declared < 0 || bytes.length == declared) return bytes;
                    throw new IOException("Incomplete response");
                }
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("Too many redirects");
    }

    /**
     * The cap is checked before each write, so the buffer never holds more than `cap` bytes. For
     * example, 6 MiB already read plus one more byte throws. An interrupt between chunks throws
     * `InterruptedIOException`.
     */
    private static byte[] readBounded(InputStream stream, int cap) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = stream.read(buffer)) != -1; ) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            if (output.size() + read > cap) throw new IOException("Response exceeds limit");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Checks only size and format markers. The image needs at least 2048 bytes; a .jpg must begin
     * with FF D8 and end with FF D9, and a .png must begin with the PNG signature and have the
     * IEND chunk type 8 bytes from the end. Any other extension returns false.
     */
    static boolean validImage(byte[] bytes, String extension) {
        if (bytes.length < 2048) return false;
        if (".jpg".equals(extension))
            return (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8
                    && (bytes[bytes.length - 2] & 0xff) == 0xff && (bytes[bytes.length - 1] & 0xff) == 0xd9;
        return ".png".equals(extension) && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G'
                && bytes[bytes.length - 8] == 'I' && bytes[bytes.length - 7] == 'E' && bytes[bytes.length - 6] == 'N'
                && bytes[bytes.length - 5] == 'D';
    }
}

/*
 * Turns a list of slide objects into a longer list in which no slide carries too much text, while
 * each slide's speaker notes keep its full material. expand copies every slide and stores the
 * notes built by fullNotes. It then routes bullet and image slides through split and
 * appendTextPages, and table slides through appendTablePages; other layouts pass through. Dense
 * tables fall back to bullet text, so both paths can end in appendTextPages. The english flag only
 * picks the language of added labels and title suffixes.
 */
package ir.jalderex.cornellnotes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PresentationPagination {
    private PresentationPagination() {
    }

    /**
     * A null slides array yields an empty result, and entries that are not objects are skipped.
     * Each slide is copied by reparsing its text, so the caller's array is never changed. A
     * missing layout counts as bullets, and a table layout without a table object passes through
     * like any other layout.
     */
    static JSONArray expand(JSONArray slides, boolean english) throws JSONException {
        JSONArray expanded = new JSONArray();
        for (int index = 0; slides != null && index < slides.length(); index++) {
            JSONObject source = slides.optJSONObject(index);
            if (source == null) {
                continue;
            }
            JSONObject slide = new JSONObject(source.toString());
            String notes = fullNotes(source, english);
            slide.put("speakerNotes", notes);
            String layout = slide.optString("layout", "bullets");
            if ("bullets".equals(layout) || "image".equals(layout)) {
                appendTextPages(expanded, slide, slide.optJSONArray("bullets"), english);
            } else if ("table".equals(layout) && slide.optJSONObject("table") != null) {
                appendTablePages(expanded, slide, english);
            } else {
                expanded.put(slide);
            }
        }
        return expanded;
    }

    /**
     * Bullets are split into pieces of at most 105 characters when an image is shown, otherwise
     * 145, then grouped three per page. With no pieces, the slide is emitted unchanged. Example:
     * seven pieces give pages of three, three and one, titled T, T · continued 2 and T · continued
     * 3.
     */
    private static void appendTextPages(JSONArray out, JSONObject slide, JSONArray bullets, boolean english) throws JSONException {
        List<String> items = new ArrayList<>();
        boolean imageLayout = "image".equals(slide.optString("layout"));
        boolean withImage = imageLayout || slide.optInt("imageIndex", -1) >= 0;
        int limit = withImage ? 105 : 145;
        for (int index = 0; bullets != null && index < bullets.length(); index++) {
            split(bullets.optString(index), limit, items);
        }
        if (items.isEmpty()) {
            out.put(slide);
            return;
        }
        int page = 0;
        for (int start = 0; start < items.size(); start += 3, page++) {
            JSONObject clone = new JSONObject(slide.toString());
            String suffix = page == 0 ? "" : (english ? " · continued " : " · ادامه ") + (page + 1);
            clone.put("title", slide.optString("title") + suffix);
            JSONArray part = new JSONArray();
            for (int item = start; item < Math.min(start + 3, items.size()); item++) {
                part.put(items.get(item));
            }
            clone.put("bullets", part);
            // Only the first page keeps the image; later pages become plain bullet slides with
            // imageIndex -1.
            if (page > 0) {
                clone.put("layout", "bullets");
                clone.put("imageIndex", -1);
            }
            out.put(clone);
        }
    }

    /**
     * Cuts text into trimmed pieces no longer than limit, at the last space at or before index
     * limit. A space earlier than limit/3, or none at all (-1), would leave a very short piece, so
     * the cut falls at limit instead. With limit 145, a last space at 30 gives a hard cut at 145.
     * Null or blank text adds nothing.
     */
    private static void split(String text, int limit, List<String> out) {
        String rest = text == null ? "" : text.trim();
        while (!rest.isEmpty()) {
            if (rest.length() <= limit) {
                out.add(rest);
                return;
            }
            int cut = rest.lastIndexOf(' ', limit);
            if (cut < limit / 3) {
                cut = limit;
            }
            // Stepping back one char keeps a surrogate pair, such as an emoji, from being cut in
            // half.
            if (Character.isHighSurrogate(rest.charAt(cut - 1))) {
                cut--;
            }
            out.add(rest.substring(0, cut).trim());
            rest = rest.substring(cut).trim();
        }
    }

    /**
     * Falls back to the unchanged slide when headers or rows are missing, there are fewer than two
     * columns, or there are no rows. A table is too dense when any header exceeds 65 characters,
     * any cell exceeds 80, or any row has more cells than headers.
     */
    private static void appendTablePages(JSONArray out, JSONObject slide, boolean english) throws JSONException {
        JSONObject table = slide.getJSONObject("table");
        JSONArray headers = table.optJSONArray("headers");
        JSONArray rows = table.optJSONArray("rows");
        if (headers == null || rows == null || headers.length() < 2 || rows.length() == 0) {
            out.put(slide);
            return;
        }
        boolean tooDense = false;
        for (int column = 0; column < headers.length(); column++) {
            tooDense |= headers.optString(column).length() > 65;
        }
        for (int row = 0; row < rows.length(); row++) {
            JSONArray cells = rows.optJSONArray(row);
            for (int column = 0; cells != null && column < cells.length(); column++) {
                tooDense |= cells.optString(column).length() > 80;
            }
            tooDense |= cells != null && cells.length() > headers.length();
        }
        if (tooDense) {
            // A dense table becomes one bullet per cell, such as Row 2 · Name: value. The slide is
            // switched to a plain bullet layout before text paging, which changes only the copy
            // made in expand.
            JSONArray bullets = new JSONArray();
            for (int row = 0; row < rows.length(); row++) {
                JSONArray cells = rows.optJSONArray(row);
                for (int column = 0; cells != null && column < cells.length(); column++) {
                    String label = headers.optString(column, "");
                    bullets.put((english ? "Row " : "ردیف ") + (row + 1) + " · " + label + ": " + cells.optString(column));
                }
            }
            slide.put("layout", "bullets").put("imageIndex", -1);
            appendTextPages(out, slide, bullets, english);
            return;
        }
        // Column 0 repeats on every page as the row label. The other columns go in groups of four,
        // and each group is paged through all rows, five at a time, before the next group starts.
        // Example: ten headers and twelve rows give groups 1-4, 5-8 and 9, each over three row
        // chunks, so nine pages.
        int page = 0;
        for (int firstData = 1; firstData < headers.length(); firstData += 4) {
            int lastColumnExclusive = Math.min(headers.length(), firstData + 4);
            for (int start = 0; start < rows.length(); start += 5, page++) {
                JSONObject clone = new JSONObject(slide.toString());
                JSONArray partHeaders = new JSONArray().put(headers.optString(0));
                for (int column = firstData; column < lastColumnExclusive; column++) {
                    partHeaders.put(headers.optString(column));
                }
                JSONArray partRows = new JSONArray();
                for (int row = start; row < Math.min(start + 5, rows.length()); row++) {
                    JSONArray source = rows.optJSONArray(row);
                    // A row that is not an array, or is short of cells, yields empty strings, so
                    // every row matches the width of its headers.
                    JSONArray target = new JSONArray().put(source == null ? "" : source.optString(0));
                    for (int column = firstData; column < lastColumnExclusive; column++) {
                        target.put(source == null ? "" : source.optString(column));
                    }
                    partRows.put(target);
                }
                JSONObject partTable = new JSONObject(table.toString()).put("headers", partHeaders).put("rows", partRows);
                clone.put("table", partTable);
                String suffix = page == 0 ? "" : (english ? " · continued " : " · ادامه ") + (page + 1);
                clone.put("title", slide.optString("title") + suffix);
                if (page > 0) {
                    clone.put("imageIndex", -1);
                }
                out.put(clone);
            }
        }
    }

    /**
     * Keeps any existing speakerNotes, adds a heading, then appends every other value of the slide
     * except layout and imageIndex, one per line.
     */
    private static String fullNotes(JSONObject slide, boolean english) {
        StringBuilder notes = new StringBuilder(slide.optString("speakerNotes", ""));
        notes.append(english ? "\n\nComplete slide material:\n" : "\n\nمحتوای کامل اسلاید:\n");
        Iterator<String> keys = slide.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!"speakerNotes".equals(key) && !"layout".equals(key) && !"imageIndex".equals(key)) {
                appendValues(notes, slide.opt(key));
            }
        }
        return notes.toString();
    }

    /**
     * Walks objects and arrays depth first and writes only leaf values, each on its own line; keys
     * are never written and null values are dropped.
     */
    private static void appendValues(StringBuilder out, Object value) {
        if (value == null || value == JSONObject.NULL) {
            return;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                appendValues(out, object.opt(keys.next()));
            }
            return;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int index = 0; index < array.length(); index++) {
                appendValues(out, array.opt(index));
            }
            return;
        }
        out.append(value.toString()).append('\n');
    }
}

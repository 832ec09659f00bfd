/*
 * Builds a provenance manifest that names which lesson revisions, sources, evidence spans and
 * blocks a derived artifact came from, and can embed it in an HTML page. Each lesson is projected
 * through KnowledgeSnapshot.build, and the manifest's id is a hash of the rest of the manifest.
 */
package ir.jalderex.cornellnotes;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class KnowledgeArtifact {
    private KnowledgeArtifact() {}

    static JSONObject describe(JSONObject lesson, String kind) throws JSONException {
        return describe(Collections.singletonList(lesson), kind);
    }

    /**
     * An empty list yields a manifest with no inputs. optString records a lesson that has no
     * archiveId as an empty string instead of throwing.
     */
    static JSONObject describe(List<JSONObject> lessons, String kind) throws JSONException {
        JSONArray inputs = new JSONArray();
        for (JSONObject lesson : lessons) {
            // Bind the artifact to the canonical projection whose revision is
            // later compared for freshness.
            JSONObject snapshot = KnowledgeSnapshot.build(lesson);
            JSONArray sources = new JSONArray();
            JSONArray spans = new JSONArray();
            JSONArray blocks = new JSONArray();
            JSONArray snapshotSpans = snapshot.getJSONArray("spans");
            for (int index = 0; index < snapshotSpans.length(); index++) {
                spans.put(snapshotSpans.getJSONObject(index).getString("id"));
            }
            JSONArray snapshotSources = snapshot.getJSONArray("sources");
            for (int index = 0; index < snapshotSources.length(); index++) {
                JSONObject source = snapshotSources.getJSONObject(index);
                sources.put(new JSONObject()
                        .put("id", source.getString("id"))
                        .put("version", source.getString("version")));
            }
            JSONArray snapshotUnits = snapshot.getJSONArray("blocks");
            for (int index = 0; index < snapshotUnits.length(); index++) {
                JSONObject unit = snapshotUnits.getJSONObject(index);
                blocks.put(new JSONObject()
                        .put("id", unit.getString("id"))
                        .put("evidence", unit.getJSONArray("evidence")));
            }
            // Each input keeps only ids, versions and evidence references, not content. The
            // revision is what KnowledgeArtifacts later compares with the knowledge table to mark
            // the artifact current or stale.
            inputs.put(new JSONObject()
                    .put("lesson", lesson.optString("archiveId"))
                    .put("revision", snapshot.getString("revision"))
                    .put("sources", sources)
                    .put("evidence", spans)
                    .put("blocks", blocks));
        }
        JSONObject manifest = new JSONObject()
                .put("schema", 1)
                .put("kind", kind)
                .put("inputs", inputs);
        // The hash is taken before the id field is added, so it covers the manifest without its
        // own id.
        return manifest.put("id", KnowledgeSnapshot.hash(manifest.toString()));
    }

    static String html(JSONObject lesson, String kind) throws JSONException {
        return html(describe(lesson, kind));
    }

    /**
     * Writing <, > and & as JSON unicode escapes keeps the payload from ending the script element
     * early, and JSON parsers read the escapes back as the same characters. These characters can
     * only appear inside JSON strings, where such escapes are valid.
     */
    static String html(JSONObject manifest) {
        return "<script type='application/json' id='jozvesho-artifact'>"
                + manifest.toString()
                .replace("<", "\\u003c")
                .replace(">", "\\u003e")
                .replace("&", "\\u0026")
                + "</script>";
    }
}

/*
 * Builds the schema for one chapter response as nested type nodes with uppercase type names. Three
 * helpers wrap STRING, ARRAY and OBJECT nodes, and create assembles note blocks, tables and
 * sections into the top-level object. No property is marked required, so the schema fixes shapes
 * and enum values but not which fields are present.
 */
package ir.jalderex.cornellnotes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ChapterResponseSchema {
    private static JSONObject text() throws JSONException {
        return new JSONObject().put("type", "STRING");
    }

    private static JSONObject array(JSONObject items) throws JSONException {
        return new JSONObject().put("type", "ARRAY").put("items", items);
    }

    private static JSONObject object(JSONObject properties) throws JSONException {
        return new JSONObject().put("type", "OBJECT").put("properties", properties);
    }

    static JSONObject create() throws JSONException {
        // kind and origin are limited to fixed values. ChapterLanguageRepair leaves formula and
        // code text untranslated and skips quote, kind and origin.
        JSONObject noteBlock = object(new JSONObject()
                .put("kind", new JSONObject().put("type", "STRING").put("enum", new JSONArray()
                        .put("normal").put("definition").put("step").put("formula").put("emphasis")
                        .put("exam").put("comparison").put("subheading").put("supplement")
                        .put("aside").put("code")))
                .put("text", text()).put("quote", text())
                .put("origin", new JSONObject().put("type", "STRING").put("enum",
                        new JSONArray().put("source").put("enrichment"))));
        // One table object is reused for the tables in each section and for overviewTable. chart
        // holds two INTEGER column fields.
        JSONObject table = object(new JSONObject().put("title", text()).put("headers", array(text()))
                .put("rows", array(array(text())))
                .put("chart", object(new JSONObject()
                        .put("categoryColumn", new JSONObject().put("type", "INTEGER"))
                        .put("valueColumn", new JSONObject().put("type", "INTEGER")))));
        // A section holds one review pair, and its diagrams carry raw svg text that the language
        // repair never touches.
        JSONObject section = object(new JSONObject().put("title", text())
                .put("questions", array(text())).put("keywords", array(text()))
                .put("notes", array(noteBlock))
                .put("review", object(new JSONObject().put("q", text()).put("a", text())))
                .put("summary", text()).put("tables", array(table))
                .put("diagrams", array(object(new JSONObject().put("caption", text())
                        .put("svg", text()).put("qualitative", new JSONObject().put("type", "BOOLEAN")))))
                .put("imageNumbers", array(new JSONObject().put("type", "INTEGER")))
                .put("unreadable", text()));
        // Transcript items pair text and speaker with NUMBER start and end values.
        JSONObject transcriptItem = object(new JSONObject().put("text", text())
                .put("start", new JSONObject().put("type", "NUMBER"))
                .put("end", new JSONObject().put("type", "NUMBER"))
                .put("speaker", text()));
        // sessionHook, prevLink, nextLink, sections and selfQuiz are the fields
        // ChapterLanguageRepair copies and rewrites. The glossary entries are keyed fa and en.
        return object(new JSONObject().put("language", text()).put("handoutTitle", text())
                .put("sessionHook", text()).put("prevLink", text()).put("nextLink", text())
                .put("rollingSummary", text()).put("sections", array(section))
                .put("overviewTable", table).put("transcript", array(transcriptItem))
                .put("adminNotices", array(text()))
                .put("selfQuiz", array(object(new JSONObject().put("q", text()).put("a", text()))))
                .put("dialogue", array(object(new JSONObject().put("q", text()).put("a", text())
                        .put("time", new JSONObject().put("type", "NUMBER")))))
                .put("glossary", array(object(new JSONObject().put("fa", text())
                        .put("en", text()).put("usage", text()))))
                .put("references", array(text())));
    }
}

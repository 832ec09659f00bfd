/*
 * Builds the community screens: the comment thread of a publication, the conversation list and the
 * dialog for forwarding a message. Each screen reads JSON through client.request with a method, a
 * path and an optional payload, then builds its views from ui. Writes go through mutate with a
 * follow-up that rebuilds the screen, so the list shown always comes from a fresh request. The
 * current user's id from client.user() is compared with author and participant ids to pick
 * owner-only controls, conversation titles and read ticks.
 */
package ir.jalderex.cornellnotes;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the activity, the social client and the view factory that every screen method here shares.
 */
final class JazveCommunity {
    private final MainActivity host;
    final JazveSocialClient client;
    private final JazveViews ui;

    /**
     * Places the input, the reply hint and the send button above the list, so they exist before
     * load fills in the comment cards. Posting or deleting passes renderComments itself as the
     * follow-up, which rebuilds the whole screen.
     */
    private void renderComments(String postId) {
        LinearLayout root = screen("نظرها", 0);
        EditText input = ui.input("نظرت یا پرسشت را بنویس");
        input.setMinLines(2);
        root.addView(input);
        // A one-element array lets the reply buttons set the parent id that the send button later
        // reads. It starts as null, so a post is top-level until a reply is chosen. A rebuild
        // creates a new array, which clears the reply target.
        String[] reply = {null};
        // Starts empty and only gets text once a reply button names the target author.
        TextView replyHint = ui.text("", 12, false);
        root.addView(replyHint, ui.margin(6));
        root.addView(ui.button("ارسال نظر", true, () -> {
            String body = input.getText().toString().trim();
            // Input that is blank after trimming, such as three spaces, stops here with an error
            // and sends nothing.
            if (body.isEmpty()) { input.setError("متن نظر را بنویس."); return; }
            JSONObject payload = new JSONObject();
            try {
                payload.put("body", body);
                // parent_id is added only when a reply target was chosen, so a top-level comment
                // omits the key.
                if (reply[0] != null) payload.put("parent_id", reply[0]);
            } catch (JSONException ignored) { }
            // After the POST, renderComments reruns for the same post, which reloads the list and
            // resets the reply state.
            mutate(() -> client.request("POST",
                    "/v1/publications/" + postId + "/comments", payload),
                    () -> renderComments(postId));
        }), ui.margin(8));
        load(root, () -> client.request("GET",
                "/v1/publications/" + postId + "/comments", null), response -> {
            JSONArray items = response.optJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject comment = items.optJSONObject(i);
                LinearLayout card = ui.card();
                card.addView(ui.text(comment.optString("name"), 14, true));
                card.addView(ui.text(comment.optString("body"), 14, false), ui.margin(8));
                // A comment whose review_status is pending gets an extra notice line under its
                // body.
                if ("pending".equals(comment.optString("review_status")))
                    card.addView(ui.text("در انتظار بررسی برای نمایش عمومی",
                            12, false), ui.margin(4));
                // Sets the reply target and the hint, then focuses the input and asks the input
                // method service to show the keyboard for it.
                card.addView(ui.button("پاسخ", false, () -> {
                    reply[0] = comment.optString("id");
                    replyHint.setText("پاسخ به " + comment.optString("name"));
                    input.requestFocus();
                    ((InputMethodManager)
                            host.getSystemService(Context.INPUT_METHOD_SERVICE))
                            .showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                }), ui.margin(8));
                card.addView(ui.button("گزارش", false,
                        () -> report("comment", comment.optString("id"))), ui.margin(4));
                // The author id is compared with the current user id. Someone else's comment gets
                // a block button, and only the user's own comment gets the delete button below.
                if (!comment.optString("author_id")
                        .equals(client.user().optString("id"))) card.addView(ui.button(
                        "مسدود کردن کاربر", false,
                        () -> confirmBlockUser(comment.optString("author_id"),
                                comment.optString("name"),
                                () -> renderComments(postId))), ui.margin(4));
                // Deletion first asks through confirm, then runs the DELETE through mutate and
                // rebuilds the thread.
                if (comment.optString("author_id")
                        .equals(client.user().optString("id"))) card.addView(ui.button(
                        "حذف نظر", false, () -> confirm("نظر حذف شود؟", () ->
                                mutate(() -> client.request("DELETE",
                                        "/v1/comments/" + comment.optString("id"), null),
                                        () -> renderComments(postId)))), ui.margin(4));
                root.addView(card, ui.margin(12));
            }
            // The empty-list prompt is added after the loop, so it only appears when the response
            // had no items.
            if (items.length() == 0)
                root.addView(ui.text("اولین نظر را تو بنویس.", 13, false),
                        ui.margin(16));
        });
    }

    private String conversationTitle(JSONObject item) {
        // Without a classroom name, a conversation is titled by the other participant.
        String title = item.optString("classroom_name");
        // The literal text null counts as missing too, because a JSON null can come back from
        // optString as that string.
        if (title.isEmpty() || title.equals("null")) {
            title = "گفتگوی دانشجویی";
            JSONArray participants = item.optJSONArray("participants");
            // Every participant whose id differs from the current user overwrites the title, so
            // the last one wins. If the list is missing, or every entry is the user, the default
            // title stays.
            for (int i = 0; participants != null && i < participants.length(); i++) {
                JSONObject person = participants.optJSONObject(i);
                if (person != null && !person.optString("id")
                        .equals(client.user().optString("id")))
                    title = person.optString("name");
            }
        }
        return title;
    }

    /**
     * Runs inside primary. An unconfigured client shows only local actions and a notice. Otherwise
     * the screen offers search, checks the account and loads the conversation list as rows.
     */
    void conversations() {
        primary(() -> {
            LinearLayout root = screen("گفتگو", 3);
            root.addView(ui.action(JazveIcon.Kind.SPARK, "پرسش از جزوه های من",
                    "پاسخ آموزشی با ارجاع مستقیم به جزوه ها و منابع تو",
                    () -> host.communityAction(8)));
            // Returns before any request, so no conversation data is fetched while the client is
            // unconfigured.
            if (!client.configured()) {
                root.addView(ui.action(JazveIcon.Kind.SPARK,
                        "استودیو ابزارهای هوشمند",
                        "پاورپوینت، اکسل، گزارش کار، حل تمرین و مقاله خوان",
                        () -> host.communityAction(9)),
                        ui.margin(10));
                TextView notice = ui.text(
                        "گفتگوی گروهی همکلاسی ها پس از فعال سازی سرور کلاس ها در دسترس قرار می گیرد.",
                        12, false);
                notice.setTextColor(ui.theme.muted);
                notice.setPadding(ui.dp(4), ui.dp(12), ui.dp(4), ui.dp(8));
                root.addView(notice, ui.margin(8));
                return;
            }
            root.addView(ui.action(JazveIcon.Kind.SEARCH, "گفتگوی جدید",
                    "پیدا کردن دانشجو", this::search), ui.margin(8));
            // When account(root) returns false, the list is never requested.
            if (!account(root)) return;
            load(root, () -> client.request("GET", "/v1/conversations", null), response -> {
                JSONArray items = response.optJSONArray("items");
                // The empty state is added when items is missing or empty. The loop condition also
                // guards against null.
                if (items == null || items.length() == 0) root.addView(ui.empty(
                        "هنوز گفتگویی نداری",
                        "از کلاس ها وارد گفتگوی درس شو یا مخاطبی پیدا کن.",
                        "پیدا کردن مخاطب", this::search));
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject conversation = items.optJSONObject(i);
                    if (conversation == null) continue;
                    String id = conversation.optString("id");
                    String title = conversationTitle(conversation);
                    JSONObject last = conversation.optJSONObject("last_message");
                    String subtitle;
                    // The subtitle comes from the last message. Without one, a start prompt is
                    // shown. Otherwise newlines become spaces, and a blank body falls back to the
                    // attachment's file name.
                    if (last == null) subtitle = "گفتگو را شروع کن";
                    else {
                        String body = last.optString("body", "")
                                .replace('\n', ' ').trim();
                        if (!body.isEmpty()) {
                            // Long previews are cut to 70 characters.
                            subtitle = body.length() > 70
                                    ? body.substring(0, 70) + "…" : body;
                        } else {
                            // A message without text is shown as its attachment.
                            String tape = last.optString("source_filename", "").trim();
                            subtitle = tape.isEmpty() ? "فایل پیوست"
                                    : "پیوست: " + tape;
                        }
                        // Ticks are added only to the user's own last message. For example,
                        // sequence 12 with other_read_seq 15 gets the double tick, sequence 16
                        // gets the single tick, and sequence 0 is never counted as read.
                        if (last.optString("author_id")
                                .equals(client.user().optString("id"))) {
                            boolean read = last.optLong("sequence", 0)
                                    > 0 && last.optLong("sequence", 0)
                                    <= conversation.optLong("other_read_seq", 0);
                            subtitle = (read ? "✓✓ " : "✓ ") + subtitle;
                        }
                    }
                    int unread = conversation.optInt("unread_count", 0);
                    LinearLayout item = ui.row();
                    item.setGravity(Gravity.CENTER_VERTICAL);
                    item.setBackground(ui.borderedRipple(ui.theme.surface,
                            ui.theme.line, 16));
                    // Rows get an elevation of 1dp in the light theme and none in the dark theme.
                    item.setElevation(ui.dp(ui.theme.dark ? 0 : 1));
                    item.setPadding(ui.dp(14), ui.dp(12), ui.dp(14), ui.dp(12));

                    // Title and subtitle each stay on one line.
                    LinearLayout texts = ui.column();
                    TextView head = ui.text(title, 15, true);
                    head.setSingleLine(true);
                    head.setEllipsize(TextUtils.TruncateAt.END);
                    TextView sub = ui.text(subtitle, 13, false);
                    sub.setTextColor(ui.theme.muted);
                    sub.setSingleLine(true);
                    sub.setEllipsize(TextUtils.TruncateAt.END);
                    texts.addView(head);
                    texts.addView(sub, ui.margin(3));
                    // A width of 0 with weight 1 makes the text column take all remaining width,
                    // so the meta column keeps its natural size at the end.
                    item.addView(texts, new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                    // Time and unread badge sit at the end of the row.
                    LinearLayout meta = ui.column();
                    meta.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                    if (last != null && last.optLong("created_at", 0) > 0) {
                        // created_at is multiplied by 1000 as seconds to milliseconds. The HH:mm
                        // format shows only the time of day, never the date.
                        TextView time = ui.text(DateFormat.format("HH:mm",
                                last.optLong("created_at") * 1000).toString(), 11, false);
                        // The time turns accent while the thread has unread messages.
                        time.setTextColor(unread > 0 ? ui.theme.accentText
                                : ui.theme.muted);
                        meta.addView(time);
                    }
                    if (unread > 0) {
                        // The count is capped for display: 150 unread shows 99+, and 7 shows 7.
                        TextView badge = ui.text(unread > 99 ? "99+"
                                : String.valueOf(unread), 11, true);
                        badge.setTextColor(ui.theme.onAccent);
                        badge.setGravity(Gravity.CENTER);
                        badge.setPadding(ui.dp(7), ui.dp(2), ui.dp(7), ui.dp(2));
                        badge.setBackground(ui.shape(ui.theme.accent, 12));
                        meta.addView(badge, ui.margin(4));
                    }
                    LinearLayout.LayoutParams metaLp =
                            new LinearLayout.LayoutParams(ViewGroup
                                    .LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                    metaLp.setMarginStart(ui.dp(10));
                    item.addView(meta, metaLp);
                    // Each row captures its own id and title for the tap handler.
                    item.setOnClickListener(v -> openConversation(id, title));
                    root.addView(item, ui.margin(8));
                }
            });
        });
    }

    /**
     * Hands rendering to enter, so the conversation opens as an entered screen rather than through
     * primary.
     */
    private void openConversation(String id, String title) {
        enter(() -> renderConversation(id, title));
    }

    /**
     * Lets the user pick one of their conversations and forwards the
     * message there.
     */
    private void forwardMessage(JSONObject message) {
        // A message without an id is ignored before any request is made.
        final String messageId = message.optString("id");
        if (messageId.isEmpty()) return;
        // The fetch runs inside runNetwork, and every toast or dialog is passed back through
        // runUi.
        runNetwork(() -> {
            try {
                JSONArray items =
                        client.request("GET", "/v1/conversations", null)
                                .optJSONArray("items");
                runUi(() -> {
                    if (items == null || items.length() == 0) {
                        toast("گفتگویی برای فوروارد پیدا نشد.");
                        return;
                    }
                    // Parallel arrays share the choice index. A null entry keeps its slot with an
                    // empty id and a generic label, so later indexes still line up.
                    String[] labels = new String[items.length()];
                    String[] ids = new String[items.length()];
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject c = items.optJSONObject(i);
                        ids[i] = c == null ? "" : c.optString("id");
                        labels[i] = c == null ? "گفتگو"
                                : LessonText.display(conversationTitle(c));
                    }
                    choice("فوروارد به کدام گفتگو؟", labels, index -> {
                        String to = ids[index];
                        String label = labels[index];
                        // Picking a slot whose id is empty does nothing.
                        if (to.isEmpty()) return;
                        runNetwork(() -> {
                            try {
                                // A new client_id is generated for each forward: a random UUID
                                // with its dashes removed, 32 hex characters.
                                JSONObject payload = new JSONObject()
                                        .put("forward_message_id", messageId)
                                        .put("client_id", UUID
                                                .randomUUID().toString()
                                                .replace("-", ""));
                                client.request("POST",
                                        "/v1/conversations/" + to + "/messages",
                                        payload);
                                // The label captured at choice time names the target in the
                                // success toast.
                                runUi(() -> toast("پیام به «" + label
                                        + "» فوروارد شد."));
                            } catch (Exception error) {
                                // A failure while sending is shown as a toast built by
                                // message(error). The dialog is already closed at that point.
                                runUi(() -> toast(message(error)));
                            }
                        });
                    });
                });
            } catch (Exception error) {
                // A failure while fetching the list shows the same kind of toast, and no dialog
                // opens.
                runUi(() -> toast(message(error)));
            }
        });
    }

}

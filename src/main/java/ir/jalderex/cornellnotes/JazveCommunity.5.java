/*
 * Opens one chat conversation and keeps it in step with the server through three channels: REST
 * calls, a realtime socket and a polling fallback. Each callback handed to the conversation view
 * runs its request through runNetwork and returns the result with runUi. The result is applied to
 * the view kept in a shared one-element holder. History pages go through one shared loader closure
 * that keeps an older-page cursor and a busy flag. Every delayed result is dropped once revision
 * no longer equals the value captured at open time, and most results are also dropped once the
 * view has left its window.
 */
package ir.jalderex.cornellnotes;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class JazveCommunity {
    private final MainActivity host;
    final JazveSocialClient client;
    private final JazveViews ui;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Each conversation captures this value when it opens. Any later mismatch makes that
     * conversation's pending callbacks, socket events and poll ticks do nothing.
     */
    private int revision;
    /**
     * Checked by the loader, the socket listener and the poll loop. Once it is true they stop
     * touching the view.
     */
    private boolean closed;
    /**
     * Socket of the most recently opened conversation. typing() sends through it, and detach or
     * the poll loop only call closeRealtime while this still points at their own socket.
     */
    private JazveRealtimeSocket activeSocket;

    private void renderConversation(String cid, String title) {
        if (!account(screen(title, 3))) return;
        // Snapshot of revision that every callback below compares against, so results for a
        // conversation that has been replaced are ignored.
        int owner = revision;
        // One-element arrays let the lambdas change shared state: the cursor for the next older
        // page, a flag that blocks overlapping fetches, and the view, which is set only after the
        // Actions object that needs it exists.
        final String[] cursor = {null};
        final boolean[] loading = {false};
        final JazveConversationView[] holder = {null};
        // Passing true fetches the page before cursor[0]. Passing false fetches messages after the
        // view's latestCursor, or the first page when the view has none yet. It returns at once if
        // a fetch is already running, so repeated refreshes do not pile up.
        final Consumer<Boolean> loadMessages = older -> {
            JazveConversationView chat = holder[0];
            if (chat == null || loading[0] || closed || owner != revision || !chat.isAttachedToWindow()) return;
            loading[0] = true; chat.busy(true);
            String head = chat.latestCursor();
            // Worked cases: older with cursor "c1" gives "?cursor=c1". Newer with head "h9" gives
            // "?after_cursor=h9". Older with no cursor, or newer with no head, gives an empty
            // query, which asks for the first page.
            String query = older && cursor[0] != null ? "?cursor=" + enc(cursor[0])
                    : (!older && head != null ? "?after_cursor=" + enc(head) : "");
            String path = "/v1/conversations/" + cid + "/messages" + query;
            runNetwork(() -> {
                try {
                    JSONObject response = client.request("GET", path, null);
                    runUi(() -> {
                        // Cleared before the staleness check, so the flag never stays stuck when
                        // the result arrives late.
                        loading[0] = false;
                        if (owner != revision || !chat.isAttachedToWindow()) return;
                        chat.busy(false);
                        // The older-page cursor changes only on older pages or the first load.
                        // Catch-up fetches with after_cursor leave it alone, so scrolling back
                        // continues where it stopped.
                        if (older || head == null) {
                            cursor[0] = response.isNull("next_cursor") ? null : response.optString("next_cursor");
                            chat.more(cursor[0] != null);
                        }
                        String role = response.optString("my_role", "member");
                        // Only the owner and admin roles count as managing. A missing my_role
                        // falls back to member.
                        boolean manages = role.equals("owner") || role.equals("admin");
                        chat.applyMeta(response.optLong("other_read_seq", 0), response.optJSONObject("pinned_message"),
                                response.optBoolean("can_pin", false), manages);
                        chat.merge(response.optJSONArray("items"), older);
                        // A non-null next_after_cursor means newer messages are still waiting.
                        // requestRefresh is posted to run after this merge finishes, not called
                        // inline.
                        if (!older && !response.isNull("next_after_cursor")) main.post(chat::requestRefresh);
                    });
                } catch (Exception e) {
                    // The busy flag is always reset. The tap-to-retry error is shown only when
                    // this conversation is still current and attached.
                    runUi(() -> { loading[0] = false; if (owner == revision && chat.isAttachedToWindow()) { chat.busy(false); chat.error(message(e) + " · برای تلاش دوباره لمس کن."); } });
                }
            });
        };
        String viewer = client.user().optString("id");
        JazveConversationView chat = new JazveConversationView(host, ui.theme,
                viewer,
                KnowledgeSnapshot.hash(client.endpoint() + "/" + client.user().optString("id") + "/" + cid),
                new JazveConversationView.Actions() {
            public void send(String body, String clientId, String replyTo, JazveConversationView.Result result) {
                runNetwork(() -> {
                    try {
                        JSONObject payload = new JSONObject().put("body", body).put("client_id", clientId);
                        // reply_to_id is sent only when a non-empty reply target is given. The
                        // same rule applies to voice messages.
                        if (replyTo != null && !replyTo.isEmpty()) payload.put("reply_to_id", replyTo);
                        JSONObject saved = client.request("POST",
                                "/v1/conversations/" + cid + "/messages", payload);
                        runUi(() -> result.success(saved));
                    } catch (Exception e) { runUi(() -> result.failure(message(e))); }
                });
            }
            public void sendVoice(File recording, String replyTo) {
                // Uploads the recording first, then posts a message that points to the new source
                // id with a fresh 32-character client_id (a UUID with its dashes removed). The
                // finally block deletes the local recording whether this succeeds or fails.
                runNetwork(() -> {
                    try {
                        JSONObject source = client.upload(recording, "voice-note.m4a",
                                "audio/mp4", null);
                        JSONObject payload = new JSONObject()
                                .put("source_id", source.getString("id"))
                                .put("client_id", UUID.randomUUID().toString().replace("-", ""));
                        if (replyTo != null && !replyTo.isEmpty()) payload.put("reply_to_id", replyTo);
                        JSONObject saved = client.request("POST",
                                "/v1/conversations/" + cid + "/messages", payload);
                        runUi(() -> {
                            JazveConversationView chat = holder[0];
                            if (chat != null && owner == revision)
                                chat.merge(new JSONArray().put(saved), false);
                        });
                    } catch (Exception e) {
                        runUi(() -> toast(message(e)));
                    } finally { if (recording != null) recording.delete(); }
                });
            }
            public void loadVoice(JSONObject item, java.util.function.Consumer<File> onReady,
                    java.util.function.Consumer<String> onError) {
                String id = item.optString("source_id");
                runNetwork(() -> {
                    try {
                        // Passes 40×1024×1024 = 41,943,040. file() passes 256×1024×1024 for
                        // general attachments.
                        File audio = client.download(id, 40L * 1024 * 1024);
                        runUi(() -> onReady.accept(audio));
                    } catch (Exception e) { runUi(() -> onError.accept(message(e))); }
                });
            }
            public void ensureMicPermission(Runnable granted) {
                host.communityRequestMic(granted);
            }
            public void edit(String serverMessageId, String body, JazveConversationView.Result result) {
                runNetwork(() -> {
                    try {
                        JSONObject edited = client.request("PATCH",
                                "/v1/conversations/" + cid + "/messages/" + serverMessageId,
                                new JSONObject().put("body", body));
                        runUi(() -> result.success(edited));
                    } catch (Exception e) { runUi(() -> result.failure(message(e))); }
                });
            }
            public void delete(JSONObject item) {
                String serverMessageId = item.optString("id");
                // Items without a server id are ignored here, and the same holds in react and pin.
                if (serverMessageId.isEmpty()) return;
                // The DELETE request is sent only after the user confirms. The view removes the
                // message only when the server call succeeds.
                confirm("این پیام حذف شود؟", () -> runNetwork(() -> {
                    try {
                        client.request("DELETE", "/v1/conversations/" + cid + "/messages/" + serverMessageId, null);
                        runUi(() -> { JazveConversationView chat = holder[0]; if (chat != null && owner == revision) chat.applyDeleted(serverMessageId); });
                    } catch (Exception e) { runUi(() -> toast(message(e))); }
                }));
            }
            public void react(JSONObject item, String reaction) {
                String serverMessageId = item.optString("id");
                if (serverMessageId.isEmpty()) return;
                runNetwork(() -> {
                    try {
                        JSONObject response = client.request("POST",
                                "/v1/conversations/" + cid + "/messages/" + serverMessageId + "/reactions",
                                new JSONObject().put("emoji", reaction));
                        // The viewer is passed as the actor. The server's active flag and full
                        // reactions list tell the view whether the reaction was added or removed.
                        runUi(() -> { JazveConversationView chat = holder[0]; if (chat != null && owner == revision) chat.applyReactions(serverMessageId, viewer, reaction, response.optBoolean("active", false), response.optJSONArray("reactions")); });
                    } catch (Exception e) { runUi(() -> toast(message(e))); }
                });
            }
            public void pin(JSONObject item) {
                String serverMessageId = item.optString("id");
                if (serverMessageId.isEmpty()) return;
                runNetwork(() -> {
                    try {
                        JSONObject response = client.request("POST",
                                "/v1/conversations/" + cid + "/pin",
                                new JSONObject().put("message_id", serverMessageId));
                        // The toast is shown even if the conversation is no longer current. Only
                        // the view update is guarded.
                        runUi(() -> { JazveConversationView chat = holder[0]; if (chat != null && owner == revision) chat.applyPinned(response.optJSONObject("pinned_message")); toast("پیام در بالای گفتگو سنجاق شد."); });
                    } catch (Exception e) { runUi(() -> toast(message(e))); }
                });
            }
            public void unpin() {
                runNetwork(() -> {
                    try {
                        client.request("DELETE", "/v1/conversations/" + cid + "/pin", null);
                        runUi(() -> { JazveConversationView chat = holder[0]; if (chat != null && owner == revision) chat.applyPinned(null); });
                    } catch (Exception e) { runUi(() -> toast(message(e))); }
                });
            }
            public void markRead(long readSequence) {
                // Sequences of zero or less are never sent. Failures are swallowed because a
                // missed read mark is not reported to the user.
                if (readSequence <= 0) return;
                runNetwork(() -> {
                    try {
                        client.request("POST", "/v1/conversations/" + cid + "/read",
                                new JSONObject().put("last_read_seq", readSequence));
                    } catch (Exception ignored) {}
                });
            }
            public void typing() {
                JazveRealtimeSocket socket = activeSocket;
                // A connected socket is preferred. Without one, typing falls back to an HTTP POST
                // whose errors are ignored.
                if (socket != null && socket.isConnected()) { socket.sendTyping(cid); return; }
                runNetwork(() -> {
                    try { client.request("POST", "/v1/conversations/" + cid + "/typing", new JSONObject()); }
                    catch (Exception ignored) {}
                });
            }
            public void report(JSONObject item) {
                String author = item.optString("author_id");
                // Reports go straight through when the author is the viewer or unknown. For other
                // authors a menu offers report or block, and a successful block reloads newer
                // messages.
                if (author.isEmpty() || author.equals(viewer)) {
                    JazveCommunity.this.report("message", item.optString("id"));
                    return;
                }
                choice("مدیریت پیام", new String[] {"گزارش تخلف پیام", "مسدود کردن فرستنده"}, option -> {
                    if (option == 0) JazveCommunity.this.report("message", item.optString("id"));
                    else confirmBlockUser(author, item.optString("name"), () -> loadMessages.accept(false));
                });
            }
            public void attach() {
                // After the user picks a file, a message referencing the uploaded source is
                // posted, and the conversation then reloads newer messages to show it.
                pickUpload("*/*", source -> mutate(() -> client.request("POST",
                        "/v1/conversations/" + cid + "/messages", new JSONObject()
                        .put("source_id", source.optString("id")).put("client_id",
                                UUID.randomUUID().toString().replace("-", ""))), () -> loadMessages.accept(false)));
            }
            public void file(JSONObject item) {
                String id = item.optString("source_id");
                runNetwork(() -> {
                    try {
                        File local = client.download(id, 256L * 1024 * 1024);
                        runUi(() -> host.communityOpenFile(local,
                                item.optString("source_mime", "application/octet-stream"),
                                item.optString("source_filename")));
                    } catch (Exception e) { runUi(() -> toast(message(e))); }
                });
            }
            public void forward(JSONObject item) { forwardMessage(item); }
            public void older() { loadMessages.accept(true); }
            public void refresh() { loadMessages.accept(false); }
        });
        // holder must be set before the first loadMessages call, because the loader returns
        // immediately while holder[0] is null.
        holder[0] = chat; host.communityWorkspace(title, chat, 3); loadMessages.accept(false);
        JazveRealtimeSocket socket = new JazveRealtimeSocket(client,
                new JazveRealtimeSocket.Listener() {
                    public void onEvent(JSONObject event) {
                        if (closed || owner != revision || !chat.isAttachedToWindow()) return;
                        String incomingConversation = event.optString("conversation_id");
                        // Events for other conversations are skipped, so one socket stream can
                        // carry traffic for many chats.
                        if (!cid.equals(incomingConversation)) return;
                        String eventType = event.optString("type");
                        if ("message.new".equals(eventType)) {
                            JSONObject message = event.optJSONObject("message");
                            if (message != null) chat.merge(new JSONArray().put(message), false);
                        } else if ("message.edited".equals(eventType)) {
                            chat.applyEdited(event.optJSONObject("message"));
                        } else if ("message.deleted".equals(eventType)) {
                            chat.applyDeleted(event.optString("message_id"));
                        } else if ("message.reaction".equals(eventType)) {
                            chat.applyReactions(event.optString("message_id"), event.optString("actor_id"), event.optString("emoji"), event.optBoolean("active", false), event.optJSONArray("reactions"));
                        } else if ("conversation.pin".equals(eventType)) {
                            chat.applyPinned(event.optJSONObject("pinned_message"));
                        } else if ("conversation.read".equals(eventType)) {
                            // Read receipts from the viewer are ignored. Only the other side's
                            // read position updates the view.
                            if (!viewer.equals(event.optString("user_id"))) chat.applyReadReceipt(event.optLong("last_read_seq", 0));
                        } else if ("typing".equals(eventType)) {
                            chat.showTyping(event.optString("user_id"), event.optString("name"));
                        }
                    }
                    public void onConnectionChanged(boolean connected) {
                        // On every reconnect, a catch-up fetch fills in any messages missed while
                        // the socket was down.
                        if (connected && !closed && owner == revision && chat.isAttachedToWindow()) loadMessages.accept(false);
                    }
                });
        activeSocket = socket; socket.start();
        chat.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View view) {}
            // The identity check keeps a detached older view from closing the socket of a newer
            // conversation.
            public void onViewDetachedFromWindow(View view) { if (activeSocket == socket) closeRealtime(); }
        });
        // Fallback polling: slower while the realtime socket is connected, stops once the view is gone.
        final Runnable poll = new Runnable() { public void run() {
            // Polls every 15 seconds while the socket is disconnected and every 45 seconds while
            // it is connected. Fetches are skipped without window focus, but the loop keeps
            // rescheduling. When the conversation is stale or detached the loop ends and closes
            // its own socket if it is still active.
            if (!closed && chat.isAttachedToWindow() && owner == revision) {
                if (host.hasWindowFocus()) loadMessages.accept(false);
                main.postDelayed(this, socket.isConnected() ? 45_000L : 15_000L);
                return;
            }
            if (activeSocket == socket) closeRealtime();
        }};
        // The first tick runs 15 seconds after opening, because the initial load has already run.
        main.postDelayed(poll, 15_000L);
    }

}

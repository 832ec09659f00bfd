/*
 * Builds the classroom and published-note screens of the community area on top of a JSON HTTP
 * client. Each screen method creates a container with screen, fetches data through client.request
 * inside load, and appends rows, buttons and cards built by ui and home when the response arrives.
 * Role strings from the server ("owner", "admin", anything else meaning a plain member) decide
 * which management controls are added. Changes go through mutate and then redraw, usually via
 * current.run(), so current must hold the runnable of the screen being shown. Files are downloaded
 * into a File and handed to host to open or import.
 */
package ir.jalderex.cornellnotes;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class JazveCommunity {
    private final MainActivity host;
    final JazveSocialClient client;
    private final JazveViews ui;
    /**
     * Not final and used to build feed and publication cards, so it must be set before any
     * renderClass or openPublication callback runs.
     */
    private JazveHome home;
    /**
     * Re-run after a successful change in sessions, members and resources to rebuild the visible
     * list with fresh server data.
     */
    private Runnable current;
    /**
     * Handed back to loadHome after a publication is deleted, so the home feed reloads with the
     * filter the user had chosen.
     */
    private int homeFilter;

    /**
     * Draws one classroom: a join button for non-members, or the member actions, admin invite
     * button and class feed, with the feed loaded by a second request once the classroom data has
     * arrived.
     */
    private void renderClass(String classId) {
        LinearLayout box = screen("کلاس", 1);
        if (!account(box)) return;
        load(box, () -> client.request("GET", "/v1/classrooms/" + classId, null), value -> {
            box.addView(ui.text(value.optString("name"), 23, true), ui.margin(16));
            if ("pending".equals(value.optString("review_status")))
                box.addView(ui.text("معرفی عمومی این کلاس در صف بررسی است؛ اعضا و دعوت های خصوصی همچنان در دسترسند.", 12, false), ui.margin(8));
            TextView professor = ui.text(value.optString("professor"), 14, false);
            professor.setTextColor(ui.theme.muted);
            box.addView(professor, ui.margin(8));
            // A JSON null role is mapped to "" because optString would otherwise return the text
            // "null", which would be taken as a real role and skip the join button.
            String role = value.isNull("role") ? "" : value.optString("role");
            if (role.isEmpty()) {
                // After joining, the screen redraws by calling renderClass again rather than
                // current.run(), so the member view replaces the join button.
                box.addView(ui.button("پیوستن به کلاس", true, () -> mutate(() -> client.request("POST", "/v1/classrooms/" + classId + "/join", new JSONObject()), () -> renderClass(classId))), ui.margin(16));
                return;
            }
            box.addView(ui.action(JazveIcon.Kind.CHAT, "گفتگوی کلاس", "پرسش ها و گفتگوهای اعضا", () -> openConversation(value.optString("conversation_id"), value.optString("name"))), ui.margin(14));
            box.addView(ui.action(JazveIcon.Kind.PROFILE, "اعضای کلاس", value.optInt("member_count") + " عضو", () -> members(classId, role)), ui.margin(8));
            box.addView(ui.action(JazveIcon.Kind.CALENDAR, "جلسات درس", "منابع و جزوه های هر جلسه", () -> sessions(classId, role)), ui.margin(8));
            box.addView(ui.action(JazveIcon.Kind.SHARE, "اشتراک جزوه در کلاس", "فقط با انتخاب صریح خودت", () -> publish(classId)), ui.margin(8));
            box.addView(ui.action(JazveIcon.Kind.DOWNLOAD, "فایل های کلاس", "ویس، عکس، PDF و پاورپوینت", () -> resources(classId)), ui.margin(8));
            if (role.equals("owner") || role.equals("admin")) {
                // Only owners and admins can create invites; the token from the POST response is
                // shared as plain text after the class name.
                box.addView(ui.button("ساخت و اشتراک دعوت", false, () -> runNetwork(() -> {
                    try {
                        String token = client.request("POST", "/v1/classrooms/" + classId + "/invites", new JSONObject()).getString("token");
                        runUi(() -> shareText("دعوت به کلاس " + value.optString("name") + "\n" + token));
                    } catch (Exception err) { runUi(() -> toast(message(err))); }
                })), ui.margin(8));
            }
            ui.section(box, "جزوه های کلاس", "", () -> {});
            // The nested load appends to the same box, so the feed cards appear below the
            // classroom header and actions.
            load(box, () -> client.request("GET", "/v1/feed?classroom_id=" + classId, null), feed -> {
                JSONArray items = feed.optJSONArray("items");
                if (items.length() == 0) box.addView(ui.text("هنوز جزوه ای در این کلاس منتشر نشده است.", 13, false), ui.margin(12));
                for (int i = 0; i < items.length(); i++) box.addView(home.document(items.optJSONObject(i)), ui.margin(12));
            });
        });
    }

    /**
     * Lists the class sessions; owners and admins also get a button that asks for a title and
     * posts a new session, then redraws the list.
     */
    private void sessions(String classId, String role) {
        enter(() -> {
            LinearLayout box = screen("جلسات درس", 1);
            if (role.equals("owner") || role.equals("admin")) box.addView(ui.button("جلسه جدید", true, () -> textPrompt("نام جلسه", value -> mutate(() -> client.request("POST", "/v1/classrooms/" + classId + "/sessions", new JSONObject().put("title", value)), () -> current.run()))));
            load(box, () -> client.request("GET", "/v1/classrooms/" + classId + "/sessions", null), value -> {
                JSONArray items = value.optJSONArray("items");
                if (items.length() == 0) box.addView(ui.text("جلسه ای ثبت نشده است.", 13, false));
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    // A missing id becomes "", which is passed to resources as null; that opens
                    // the class-wide file list instead of a per-session one.
                    String id = item.optString("id", "");
                    box.addView(ui.action(JazveIcon.Kind.NOTES, item.optString("title"), "منابع جلسه", () -> resources(classId, id.isEmpty() ? null : id)), ui.margin(8));
                }
            });
        });
    }

    /**
     * Lists members with a role label; tapping a row offers actions that depend on both the
     * viewer's role and the member's role.
     */
    private void members(String classId, String role) {
        enter(() -> {
            LinearLayout box = screen("اعضای کلاس", 1);
            load(box, () -> client.request("GET", "/v1/classrooms/" + classId + "/members", null), value -> {
                JSONArray items = value.optJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    String user = item.optString("role");
                    String label = user.equals("owner") ? "صاحب کلاس" : user.equals("admin") ? "مدیر" : "عضو";
                    box.addView(ui.action(JazveIcon.Kind.PROFILE, item.optString("name"), label, () -> {
                        // Owner rows only open the profile, so the owner can never be demoted or
                        // removed from this menu.
                        if (user.equals("owner")) { openUser(item.optString("id")); return; }
                        // The options grow in a fixed order: an owner viewer sees [profile, toggle
                        // role, remove], an admin sees [profile, remove], and a member sees only
                        // [profile].
                        List<String> options = new ArrayList<>(); options.add("پروفایل");
                        if (role.equals("owner")) options.add(user.equals("admin") ? "تغییر به عضو" : "تعیین مدیر");
                        if (role.equals("owner") || role.equals("admin")) options.add("حذف از کلاس");
                        choice("عضو کلاس", options.toArray(new String[0]), index -> {
                            // Index 1 means a role toggle only for an owner viewer; for an admin
                            // viewer index 1 is "remove" and falls through to the confirm branch.
                            if (index == 0) openUser(item.optString("id"));
                            else if (index == 1 && role.equals("owner")) mutate(() -> client.request("PATCH", "/v1/classrooms/" + classId + "/members/" + item.optString("id"), new JSONObject().put("role", user.equals("admin") ? "member" : "admin")), () -> current.run());
                            else confirm("این عضو از کلاس حذف شود؟", () -> mutate(() -> client.request("DELETE", "/v1/classrooms/" + classId + "/members/" + item.optString("id"), null), () -> current.run()));
                        });
                    }), ui.margin(8));
                }
            });
        });
    }

    /**
     * Without a session id the screen shows and uploads files for the whole class.
     */
    private void resources(String classId) { resources(classId, null); }
    private void resources(String classId, String sessionId) {
        enter(() -> {
            // Only a non-null, non-empty id counts as a session, so both null and "" give the
            // class-wide view.
            boolean session = sessionId != null && !sessionId.isEmpty();
            LinearLayout box = screen(session ? "منابع جلسه" : "فایل های کلاس", 1);
            // The picked upload's id is posted as source_id; session_id is added only in the
            // session view, so uploads from the class view have no session.
            box.addView(ui.button("افزودن فایل", true, () -> pickUpload("*/*", upload -> mutate(() -> {
                JSONObject body = new JSONObject().put("source_id", upload.optString("id"));
                if (session) body.put("session_id", sessionId);
                return client.request("POST", "/v1/classrooms/" + classId + "/sources", body);
            }, () -> current.run()))));
            // The session id is encoded before going into the query string; the class view sends
            // no query at all.
            String path = "/v1/classrooms/" + classId + "/sources" + (session ? "?session_id=" + enc(sessionId) : "");
            load(box, () -> client.request("GET", path, null), value -> {
                JSONArray items = value.optJSONArray("items");
                if (items.length() == 0) box.addView(ui.text(session ? "هنوز فایلی برای این جلسه به اشتراک گذاشته نشده است." : "هنوز فایلی به اشتراک گذاشته نشده است.", 13, false), ui.margin(16));
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    box.addView(ui.action(JazveIcon.Kind.DOWNLOAD, item.optString("filename"), item.optString("mime"), () -> choice("فایل کلاس", new String[]{"باز کردن فایل", "ساخت جزوه از این منبع"}, index -> runNetwork(() -> {
                        // The download is limited to 256 × 1024 × 1024 = 268,435,456 bytes; index
                        // 0 opens the file and any other index imports it as a source for a new
                        // note.
                        try { File out = client.download(item.optString("id"), 256L * 1024L * 1024L); runUi(() -> { if (index == 0) host.communityOpenFile(out, item.optString("mime"), item.optString("filename")); else host.communityImportSource(out, item.optString("mime"), item.optString("filename")); }); }
                        catch (Exception err) { runUi(() -> toast(message(err))); }
                    }))), ui.margin(8));
                }
            });
        });
    }

    /**
     * Shows one published note with read, story, report, comment and author actions, plus its
     * attached files.
     */
    void openPublication(String id) {
        enter(() -> {
            LinearLayout box = screen("جزوه منتشر شده", 0);
            if (!account(box)) return;
            load(box, () -> client.request("GET", "/v1/publications/" + id, null), value -> {
                box.addView(home.document(value), ui.margin(8));
                // If the response has no snapshot object, the read button does nothing.
                box.addView(ui.button("خواندن جزوه", true, () -> { JSONObject snapshot = value.optJSONObject("snapshot"); if (snapshot != null) host.communityRead(snapshot); }), ui.margin(16));
                if ("pending".equals(value.optString("review_status")))
                    box.addView(ui.text("این جزوه در صف بررسی انتشار عمومی است؛ هنوز برای دیگران نمایش داده نمی شود.", 13, false), ui.margin(10));
                if ("rejected".equals(value.optString("review_status")))
                    box.addView(ui.text("انتشار عمومی این نسخه تایید نشده است.", 13, false), ui.margin(10));
                JSONObject author = value.optJSONObject("author");
                // Falls back to an empty author name when the publication has no author object, so
                // the story views still get a string.
                String storyAuthor = author == null ? "" : author.optString("name");
                box.addView(ui.button("مرور سریع نکات (استوری)", false, () -> showStoryFromLesson(value.optString("title"), value.optString("course"), storyAuthor, value, () -> { JSONObject snapshot = value.optJSONObject("snapshot"); if (snapshot != null) host.communityRead(snapshot); })), ui.margin(8));
                box.addView(ui.button("اشتراک کارت گرافیکی استوری", false, () -> shareStoryCard(value.optString("title"), value.optString("course"), storyAuthor, value)), ui.margin(8));
                if (author != null) box.addView(ui.action(JazveIcon.Kind.PROFILE, author.optString("name"), "پروفایل نویسنده", () -> openUser(author.optString("id"))), ui.margin(8));
                box.addView(ui.button("نظرها و پرسش ها", false, () -> openComments(id)), ui.margin(8));
                box.addView(ui.button("گزارش محتوا", false, () -> report("publication", id)), ui.margin(8));
                // The delete button appears only when the signed-in user's id equals author_id;
                // afterwards home reloads with homeFilter and tab 0 is shown.
                if (client.user().optString("id").equals(value.optString("author_id"))) box.addView(ui.button("حذف انتشار", false, () -> confirm("نسخه منتشر شده حذف شود؟ جزوه شخصی باقی می ماند.", () -> mutate(() -> client.request("DELETE", "/v1/publications/" + id, null), () -> { loadHome(homeFilter); host.communityTab(0); }))), ui.margin(16));
                JSONArray sources = value.optJSONArray("sources");
                // The null check in the loop condition lets a publication without a sources array
                // show no file rows.
                for (int i = 0; sources != null && i < sources.length(); i++) {
                    JSONObject source = sources.optJSONObject(i);
                    box.addView(ui.action(JazveIcon.Kind.DOWNLOAD, source.optString("filename"), "فایل به اشتراک گذاشته شده", () -> runNetwork(() -> {
                        try { File out = client.download(source.optString("id"), 256L * 1024L * 1024L); runUi(() -> host.communityOpenFile(out, source.optString("mime"), source.optString("filename"))); }
                        catch (Exception err) { runUi(() -> toast(message(err))); }
                    })), ui.margin(8));
                }
            });
        });
    }

    /**
     * Goes through enter like the other screens, so the comments view becomes a navigable screen.
     */
    private void openComments(String id) { enter(() -> renderComments(id)); }

}

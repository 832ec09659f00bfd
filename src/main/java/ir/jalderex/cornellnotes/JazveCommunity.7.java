/*
 * Builds the community screens: a student's profile with follow, chat, block and report actions,
 * the blocked-users list, the saved-notes feed, and a flow that publishes a local note at a chosen
 * visibility. Each screen is built inside enter(...) on a page from screen(...). load(...) runs a
 * client.request call and passes the resulting JSONObject to a callback that adds views to the
 * page. Changes go through mutate(...); on success they usually reload the home feed with the
 * stored homeFilter and run current again to rebuild what is shown. Publishing moves from publish
 * to publicationOptions, then confirm, then submitPublication.
 */
package ir.jalderex.cornellnotes;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class JazveCommunity {
    private final MainActivity host;
    final JazveSocialClient client;
    private final JazveViews ui;
    /**
     * Renders each feed item through home.document. openUser and saved call it without a null
     * check, so it must be set before either screen loads.
     */
    private JazveHome home;
    /**
     * Passed to loadHome after a block or unblock, so the home feed reloads with the same filter
     * it had.
     */
    private int homeFilter;

    /**
     * Run again after follow, unblock and block actions so the visible screen is rebuilt from
     * fresh server data.
     */
    private Runnable current;

    /**
     * The profile's own load callback starts a second load for this author's feed, so posts always
     * appear below the header and action buttons.
     */
    private void openUser(String userId) {
        enter(() -> {
            LinearLayout page = screen("پروفایل دانشجو", 4);
            load(page, () -> client.request("GET", "/v1/users/" + userId, null), user -> {
                page.addView(ui.text(user.optString("name"), 24, true), ui.margin(14));
                page.addView(ui.text(user.optString("field"), 14, false), ui.margin(8));
                if (!user.optString("bio").isEmpty())
                    page.addView(ui.text(user.optString("bio"), 14, false), ui.margin(8));
                page.addView(ui.text(user.optInt("followers_count") + " دنبال کننده · " + user.optInt("following_count") + " دنبال شونده", 12, false), ui.margin(12));
                // Follow, chat, block and report actions are shown only on other users' profiles.
                if (!userId.equals(client.user().optString("id"))) {
                    // Both flags are read once from the fetched user and captured by the buttons
                    // below. A change only shows after current.run() rebuilds the page.
                    boolean following = user.optBoolean("is_following");
                    boolean blocked = user.optBoolean("is_blocked");
                    // A blocked user gets no follow or chat button, only unblock and report.
                    if (!blocked) {
                        // Unfollowing sends DELETE with no body, and following sends POST with an
                        // empty JSON object, to the same follow path.
                        page.addView(ui.button(following ? "لغو دنبال کردن" : "دنبال کردن", true,
                                () -> mutate(() -> client.request(following ? "DELETE" : "POST",
                                        "/v1/users/" + userId + "/follow", following ? null : new JSONObject()),
                                        () -> current.run())), ui.margin(12));
                        // The conversation is created off the UI thread. Its returned id is opened
                        // back on the UI thread, and any exception becomes a toast.
                        page.addView(ui.button("گفتگو", false, () -> runNetwork(() -> {
                            try {
                                JSONObject conversation = client.request("POST", "/v1/conversations",
                                        new JSONObject().put("user_id", userId));
                                runUi(() -> openConversation(conversation.optString("id"),
                                        user.optString("name")));
                            } catch (Exception issue) { runUi(() -> toast(message(issue))); }
                        })), ui.margin(8));
                    }
                    page.addView(ui.button(blocked ? "رفع مسدودیت کاربر" : "مسدود کردن کاربر", false, () -> {
                        if (blocked) {
                            // Unblocking takes effect without a confirmation dialog, while
                            // blocking goes through confirmBlockUser.
                            mutate(() -> client.request("DELETE", "/v1/users/" + userId + "/block", null),
                                    () -> {
                                        toast("مسدودیت این کاربر برداشته شد.");
                                        loadHome(homeFilter);
                                        current.run();
                                    });
                        } else
                            confirmBlockUser(userId, user.optString("name"), () -> current.run());
                    }), ui.margin(8));
                    page.addView(ui.button("گزارش کاربر", false, () -> report("user", userId)), ui.margin(8));
                }
                // Feed items for this author are added in server order beneath the profile
                // section.
                load(page, () -> client.request("GET", "/v1/feed?author_id=" + userId, null), data -> {
                    JSONArray items = data.optJSONArray("items");
                    for (int index = 0; index < items.length(); index++)
                        page.addView(home.document(items.optJSONObject(index)), ui.margin(12));
                });
            });
        });
    }


    /**
     * Returns silently on a null or empty id. A blank or null name falls back to a generic phrase
     * in the prompt. After the POST succeeds it shows a toast, reloads home and calls onDone only
     * when it is non-null.
     */
    private void confirmBlockUser(String userId, String userName, Runnable onDone) {
        if (userId == null || userId.isEmpty()) return;
        String name = userName == null || userName.trim().isEmpty()
                ? "این کاربر" : LessonText.display(userName);
        confirm(name + " مسدود شود؟ پس از مسدودسازی، جزوه ها، نظرات و پیام های این کاربر برای تو نمایش داده نمی شوند.",
                () -> mutate(() -> client.request("POST", "/v1/users/" + userId + "/block", new JSONObject()),
                        () -> {
                            toast("کاربر مسدود شد.");
                            loadHome(homeFilter);
                            if (onDone != null) onDone.run();
                        }));
    }

    /**
     * Requires an account via account(page). Each row captures its own userId and entry, so
     * tapping asks to unblock exactly that user.
     */
    void blockedUsers() {
        enter(() -> {
            LinearLayout page = screen("کاربران مسدودشده", 4);
            if (!account(page)) return;
            load(page, () -> client.request("GET", "/v1/blocks", null), data -> {
                JSONArray items = data.optJSONArray("items");
                // A missing or empty items array shows the empty state and stops, so the loop
                // never sees null.
                if (items == null || items.length() == 0) {
                    page.addView(ui.empty("کاربر مسدودشده ای نداری",
                            "هر کاربری را که مسدود کنی اینجا نمایش داده می شود و می توانی رفع مسدودیت کنی.",
                            null, () -> {}));
                    return;
                }
                for (int index = 0; index < items.length(); index++) {
                    JSONObject blocked = items.optJSONObject(index);
                    // Null entries in the array are skipped rather than drawn as blank rows.
                    if (blocked == null) continue;
                    String userId = blocked.optString("id");
                    page.addView(ui.action(JazveIcon.Kind.PROFILE, blocked.optString("name"),
                            "برای رفع مسدودیت لمس کن",
                            () -> confirm("مسدودیت " + blocked.optString("name") + " برداشته شود؟",
                                    () -> mutate(() -> client.request("DELETE", "/v1/users/" + userId + "/block", null),
                                            () -> {
                                                toast("رفع مسدودیت انجام شد.");
                                                loadHome(homeFilter);
                                                current.run();
                                            }))), ui.margin(8));
                }
            });
        });
    }

    /**
     * Opens the signed-in user's own profile. Because the id matches client.user(), openUser hides
     * the follow, chat, block and report buttons.
     */
    void published() {
        if (!client.signedIn()) {
            signIn();
            return;
        }
        openUser(client.user().optString("id"));
    }

    void saved() {
        enter(() -> {
            LinearLayout page = screen("ذخیره شده ها", 2);
            if (!account(page)) return;
            // Same rendering as the profile feed, but filtered to saved notes on the server side.
            load(page, () -> client.request("GET", "/v1/feed?filter=saved", null), data -> {
                JSONArray items = data.optJSONArray("items");
                // items is used without a null check, so the response must include an items array.
                if (items.length() == 0)
                    page.addView(ui.empty("جزوه ذخیره شده ای نداری", "نشان ذخیره کنار جزوه ها را لمس کن.", null, () -> {}));
                for (int index = 0; index < items.length(); index++)
                    page.addView(home.document(items.optJSONObject(index)), ui.margin(12));
            });
        });
    }

    void publish() { publish(null); }

    /**
     * classroomId is null when reached through publish(), which limits the visibility choices to
     * two.
     */
    private void publish(String classroomId) {
        enter(() -> {
            LinearLayout page = screen("انتشار اختیاری جزوه", 2);
            if (!account(page)) return;
            page.addView(ui.text("اصل جزوه و فایل های تو خصوصی می مانند. فقط نسخه ای که خودت انتخاب و تایید کنی منتشر می شود.", 14, false));
            // Local cards are wrapped under "items" so the same load path used for network data
            // also builds this list.
            load(page, () -> new JSONObject().put("items", host.communityLocalCards()), data -> {
                JSONArray notes = data.optJSONArray("items");
                // Counts the notes actually offered. If none pass the checks, an empty state with
                // a create-note action is shown instead.
                int exportable = 0;
                for (int index = 0; notes != null && index < notes.length(); index++) {
                    JSONObject card = notes.optJSONObject(index);
                    JSONObject source = card == null ? null : card.optJSONObject("_lesson");
                    // Only complete, up-to-date notes can be offered for publication.
                    if (source == null || !OnDevicePipeline.canExportNotes(source.optJSONObject("notes"))
                            || source.optBoolean("notesStale")) continue;
                    exportable++;
                    // A final copy is captured so the click handler keeps this card's lesson.
                    final JSONObject lesson = source;
                    page.addView(ui.action(JazveIcon.Kind.SHARE, card.optString("title"),
                            card.optString("course"),
                            () -> publicationOptions(card, lesson, classroomId)), ui.margin(10));
                }
                if (exportable == 0)
                    page.addView(ui.empty("جزوه آماده ای نداری", "ابتدا یک جزوه کامل و به روز بساز؛ هیچ فایل خصوصی خودکار منتشر نمی شود.", "ساخت جزوه", host::communityCreate));
            });
        });
    }

    /**
     * Draws a segmented picker for visibility plus optional file attachment, then confirms before
     * handing everything to submitPublication.
     */
    private void publicationOptions(JSONObject card, JSONObject sourceCard, String classroomId) {
        enter(() -> {
            LinearLayout page = screen("انتخاب دسترسی", 2);
            LinearLayout panel = ui.card();
            panel.addView(ui.text(card.optString("title"), 17, true));
            TextView visibilityLabel = ui.text("سطح دسترسی نسخه منتشر شده", 12, true);
            visibilityLabel.setTextColor(ui.theme.muted);
            panel.addView(visibilityLabel, ui.margin(12));
            // Index 0 is always private. Without a classroom, index 1 means public; with one, 1
            // means classroom and 2 means public.
            String[] labels = classroomId == null
                    ? new String[]{"فقط خودم", "عمومی"}
                    : new String[]{"فقط خودم", "اعضای کلاس", "عمومی"};
            // A one-element array lets the click lambdas change the selection, which a plain local
            // int would not allow.
            int[] selected = new int[]{0};
            LinearLayout options = ui.row();
            TextView[] optionViews = new TextView[labels.length];
            // Repaints every option so exactly the selected index uses accent colours and the rest
            // use the raised background.
            Runnable refreshOptions = () -> {
                for (int index = 0; index < labels.length; index++) {
                    boolean active = index == selected[0];
                    optionViews[index].setBackground(ui.shape(active
                            ? ui.theme.accent : ui.theme.raised, 12));
                    optionViews[index].setTextColor(active
                            ? ui.theme.onAccent : ui.theme.ink);
                }
            };
            for (int index = 0; index < labels.length; index++) {
                TextView option = ui.text(labels[index], 12.5f, true);
                option.setGravity(Gravity.CENTER);
                option.setSingleLine(true);
                option.setPadding(ui.dp(8), ui.dp(11), ui.dp(8), ui.dp(11));
                // Copied because the loop variable changes and cannot be captured by the listener.
                int visibilityIndex = index;
                option.setOnClickListener(view -> {
                    selected[0] = visibilityIndex;
                    refreshOptions.run();
                });
                optionViews[index] = option;
                // Width 0 with weight 1 and height -2 (wrap content) makes all options share the
                // row width equally.
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0,
                        -2, 1);
                // Spacing goes between options only, not after the last one.
                if (index < labels.length - 1) layout.setMarginEnd(ui.dp(6));
                options.addView(option, layout);
            }
            // Initial paint, so "only me" (index 0) shows as selected before any tap.
            refreshOptions.run();
            panel.addView(options, ui.margin(8));
            TextView note = ui.text("ویس، عکس های تخته و فایل های اصلی به صورت خودکار ارسال نمی شوند. با انتشار، قوانین محتوای آموزشی و مالکیت فکری را می پذیری.", 12.5f, false);
            note.setTextColor(ui.theme.muted);
            panel.addView(note, ui.margin(12));
            page.addView(panel);
            page.addView(ui.button("مطالعه قوانین انتشار", false,
                    () -> JazveLegal.showCommunityRules(host, ui.theme)), ui.margin(10));
            // Collects the id of every picked file. Each pick appends, but fileCount shows only
            // the most recent filename.
            JSONArray uploaded = new JSONArray();
            TextView fileCount = ui.text("فایلی انتخاب نشده است.", 12, false);
            fileCount.setTextColor(ui.theme.muted);
            page.addView(fileCount, ui.margin(8));
            page.addView(ui.button("افزودن فایل اختیاری", false, () -> pickUpload("*/*", document -> {
                uploaded.put(document.optString("id"));
                fileCount.setText(document.optString("filename"));
            })), ui.margin(8));
            page.addView(ui.button("تایید و ذخیره نسخه", true, () -> {
                // For example, with classroomId null and choice 1 the result is "public"; with a
                // classroom, choice 1 gives "classroom" and choice 2 gives "public".
                int choice = selected[0];
                String visibility = choice == 0 ? "private"
                        : classroomId != null && choice == 1 ? "classroom" : "public";
                String prompt = visibility.equals("public")
                        ? "نسخه انتخاب شده پس از تایید ناظر برای همه کاربران قابل مشاهده شود؟"
                        : visibility.equals("classroom")
                        ? "نسخه انتخاب شده با اعضای کلاس به اشتراک گذاشته شود؟"
                        : "این نسخه فقط در حساب خودت ذخیره شود؟";
                // Nothing is submitted until the user accepts the prompt that matches the chosen
                // visibility.
                confirm(prompt, () -> submitPublication(card, sourceCard, classroomId,
                        visibility, uploaded));
            }), ui.margin(16));
        });
    }

}

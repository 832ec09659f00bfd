/*
 * Drives the community section inside the host activity: it builds screens into the host, runs
 * network work on a small thread pool and posts results back to the main thread, and keeps a back
 * stack of screen-building runnables. Every screen() call closes any realtime connection and bumps
 * a revision counter, so loads started for an older screen drop their results instead of drawing
 * into the new one. account() decides whether a screen shows sign-in or setup prompts or goes on
 * to fetch live data. Home actions go either to the host's local notebook and document handlers or
 * to remote class and publication views, depending on which keys the item JSON carries.
 */
package ir.jalderex.cornellnotes;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;
import org.json.JSONObject;

final class JazveCommunity {

    /**
     * A unit of background work returning JSON; load and mutate run it off the main thread and
     * turn any thrown exception into an error card or toast.
     */
    private interface Work {
        JSONObject run() throws Exception;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Two threads, so at most two requests run at once and further tasks wait in the pool's queue.
     */
    private final ExecutorService network = Executors.newFixedThreadPool(2);
    /**
     * Back stack of screen builders; back() pops one and runs it again to rebuild that screen.
     */
    private final ArrayDeque<Runnable> history = new ArrayDeque<>();
    private final List<AlertDialog> activeDialogs = new ArrayList<>();
    private final Set<String> pendingInteractions = new HashSet<>();
    private final MainActivity host;
    final JazveSocialClient client;
    private final JazveViews ui;
    private final JazvePreviewEngine previews;
    private final JazveImageLoader images;
    /**
     * True while a linkAccount login is in flight, which blocks a second concurrent link; it is
     * cleared on the main thread when the attempt ends.
     */
    private boolean linkingAccount;

    /**
     * Builder of the screen shown now; it is rerun after sign-in so the same screen is rebuilt
     * with the new account state.
     */
    private Runnable current;
    private JazveRealtimeSocket activeSocket;
    private LinearLayout activeScreen;
    private boolean closed;
    private Integer nextFeed;
    /**
     * Incremented by every screen() call; load captures it and ignores results once it has
     * changed.
     */
    private int revision;
    /**
     * Scope handed back to loadHome when the account changes, so the home view keeps its filter.
     */
    private int homeFilter;
    private int homeRevision;
    private JazveHome home;

    JazveCommunity(MainActivity host, JazveTheme theme) {
        this.host = host;
        client = new JazveSocialClient(host);
        ui = new JazveViews(host, theme);
        previews = new JazvePreviewEngine(host);
        // Images are fetched through the client's authorized download and decoded as thumbnails;
        // the cache scope comes from the client, and accountChanged clears the cache.
        images = new JazveImageLoader(host, new JazveImageLoader.Source() {
            @Override public File authorizedFile(String key) throws Exception {
                // Downloads are capped at 12 MiB.
                return JazveCommunity.this.client.download(key, 12582912L);
            }
            @Override public Bitmap decode(File file, int size) throws Exception {
                return JazveSocialClient.decodeThumbnail(file, size);
            }
            @Override public String scope() { return JazveCommunity.this.client.cacheScope(); }
        });
    }

    void attachHome(JazveHome home) {
        this.home = home;
    }

    private void runNetwork(Runnable task) {
        // After close, new work is dropped; a rejection from a pool that no longer accepts tasks
        // is swallowed, so callers never see it.
        if (closed) return;
        try { network.execute(task); } catch (RejectedExecutionException ignored) {}
    }

    private void runUi(Runnable task) {
        // closed and finishing are checked when the task runs, not when it is posted, because the
        // activity can finish in between.
        main.post(() -> { if (!closed && !host.isFinishing()) task.run(); });
    }

    private void dismissDialog(AlertDialog dialog) {
        // The dialog leaves the tracking list even when null or already hidden; dismiss is skipped
        // once the window is gone, and IllegalArgumentException from a detached window is ignored.
        activeDialogs.remove(dialog);
        if (dialog == null || !dialog.isShowing() || closed || host.isFinishing()) return;
        try { dialog.dismiss(); } catch (IllegalArgumentException ignored) {}
    }
    private String enc(String value) {
        // UTF-8 is always supported, so the catch only turns the checked exception into an
        // unchecked one.
        try { return URLEncoder.encode(value, "UTF-8"); } catch (Exception e) { throw new IllegalStateException(); }
    }

    private String message(Throwable error) {
        String raw = error.getMessage();
        // The server message is shown only when it contains a character from the Arabic block
        // U+0600 to U+06FF; a null or all-Latin message such as "timeout" is replaced by the
        // generic retry hint.
        return raw == null || !raw.matches(".*[\\u0600-\\u06FF].*")
                ? "این بخش بارگذاری نشد؛ دوباره امتحان کن." : LessonText.display(raw);
    }

    private void toast(String text) {
        if (!closed && !host.isFinishing())
            Toast.makeText(host, LessonText.display(text), Toast.LENGTH_LONG).show();
    }

    private void enter(Runnable task) {
        // History is kept only when moving within a visible community view; entering from
        // elsewhere clears it, so back() never returns to a stale community screen.
        if (host.isShowingCommunity() && current != null) history.push(current);
        else history.clear();
        current = task;
        task.run();
    }

    /**
     * Used for top-level tabs: history is cleared, so back() returns false from here and the
     * caller handles leaving.
     */
    private void primary(Runnable task) {
        history.clear();
        current = task;
        task.run();
    }

    /**
     * Returns false on an empty stack so the caller can handle back itself; the popped builder
     * runs without pushing anything, so the stack only shrinks.
     */
    boolean back() {
        if (history.isEmpty()) return false;
        current = history.pop();
        current.run();
        return true;
    }

    private void closeRealtime() {
        // Any playing voice bubble and open socket are stopped before the old screen is replaced,
        // so neither outlives its screen.
        JazveVoiceBubble.stopAnyActive();
        if (activeSocket != null) {
            activeSocket.close();
            activeSocket = null;
        }
    }

    private LinearLayout screen(String title, int active) {
        closeRealtime();
        revision += 1;
        LinearLayout box = ui.column();
        activeScreen = box;
        host.communityShow(title, box, active);
        return box;
    }

    /**
     * Adds a section showing a loading indicator, runs work in the background, then on the main
     * thread replaces the indicator with the render output or an error card. Retry removes the
     * whole section and calls load again, which appends a new section at the end of parent, so a
     * retried section can move below views added after it.
     */
    private void load(LinearLayout parent, Work work, Consumer<JSONObject> render) {
        LinearLayout section = ui.column();
        parent.addView(section, ui.margin(12));
        int expected = revision;
        JazveLoading loading = new JazveLoading(host, ui.theme);
        section.addView(loading, new LinearLayout.LayoutParams(-1, ui.dp(88)));
        runNetwork(() -> {
            try {
                JSONObject value = work.run();
                runUi(() -> {
                    // A result that arrives after the screen changed is discarded, keeping it out
                    // of a layout that is no longer shown.
                    if (expected != revision) return;
                    section.removeAllViews();
                    try {
                        render.accept(value);
                    } catch (Exception renderError) {
                        section.addView(ui.empty("نمایش کامل نشد", "داده دریافتی قابل نمایش نیست.", "تلاش دوباره", () -> {
                            parent.removeView(section);
                            load(parent, work, render);
                        }));
                    }
                });
            } catch (Exception error) {
                runUi(() -> {
                    if (expected != revision) return;
                    section.removeAllViews();
                    section.addView(ui.empty("ارتباط کامل نشد", message(error), "تلاش دوباره", () -> {
                        parent.removeView(section);
                        load(parent, work, render);
                    }));
                });
            }
        });
    }

    /**
     * The work's result is ignored; after runs on the UI thread only on success, and a failure
     * becomes a toast.
     */
    private void mutate(Work work, Runnable after) {
        runNetwork(() -> {
            try {
                work.run();
                runUi(after);
            } catch (Exception error) {
                runUi(() -> toast(message(error)));
            }
        });
    }

    /**
     * Adds a notice and returns false when the service is not configured (button opens tab 1) or
     * no user is signed in (sign-in and privacy policy buttons); callers stop building their
     * screen on false.
     */
    private boolean account(LinearLayout parent) {
        if (!client.configured()) {
            parent.addView(ui.empty("سرویس کلاس های مشترک متصل نیست", "کلاس های مشترک در این نسخه هنوز فعال نیستند. درس ها و جزوه های شخصی روی همین دستگاه در دسترسند.",
                    "جزوه های من", () -> host.communityTab(1)), ui.margin(12));
            return false;
        }
        if (!client.signedIn()) {
            parent.addView(ui.empty("با هم درس بخوانیم", "برای کلاس مشترک، گفتگو و انتشار اختیاری جزوه با حساب خودت وارد شو. پیش از ورود می توانی سیاست حفظ حریم خصوصی را بخوانی.",
                    "ورود با شماره موبایل", this::signIn), ui.margin(12));
            parent.addView(ui.button("مطالعه سیاست حفظ حریم خصوصی", false, () -> JazveLegal.showPrivacyPolicy(host, ui.theme)),
                    ui.margin(8));
            return false;
        }
        return true;
    }

    void editProfile() {
        enter(() -> {
            LinearLayout box = screen("پروفایل آموزشی", 4);
            if (!account(box)) return;
            load(box, () -> client.request("GET", "/v1/me", null), account -> {
                EditText name = ui.input("نام و نام خانوادگی");
                EditText field = ui.input("رشته تحصیلی");
                EditText bio = ui.input("درباره من");
                name.setText(account.optString("name"));
                field.setText(account.optString("field"));
                bio.setText(account.optString("bio"));
                bio.setMaxLines(4);
                box.addView(ui.text("اطلاعاتی که در کلاس ها و کنار جزوه های منتشر شده دیده می شود.", 13, false), ui.margin(8));
                box.addView(name, ui.margin(12));
                box.addView(field, ui.margin(8));
                box.addView(bio, ui.margin(8));

                // Held in a one-element array so the picker and remove lambdas can change it; null
                // means no avatar and is sent as JSON null on save.
                String[] avatar = {account.isNull("avatar_source_id") ? null
                        : account.optString("avatar_source_id")};
                TextView imageInfo = ui.text("", 12, false);
                box.addView(imageInfo, ui.margin(8));
                box.addView(ui.button("انتخاب عکس پروفایل", false,
                        () -> pickUpload("image/*", uploaded -> {
                            avatar[0] = uploaded.optString("id");
                            imageInfo.setText("عکس جدید انتخاب شد؛ برای انتشار تغییرها را ذخیره کن.");
                        })), ui.margin(8));
                box.addView(ui.button("حذف عکس", false,
                        () -> {
                            avatar[0] = null;
                            imageInfo.setText("عکس با ذخیره تغییرها حذف می شود.");
                        }), ui.margin(6));
                // The real listener is set afterwards because it has to refer to save itself to
                // disable and re-enable it.
                Button save = ui.button("ذخیره تغییرها", true, () -> {});
                box.addView(save, ui.margin(16));
                save.setOnClickListener(view -> {
                    String cleanName = name.getText().toString().trim();
                    String cleanField = field.getText().toString().trim();
                    String cleanBio = bio.getText().toString().trim();
                    // Rules: name 1 to 120 characters after trimming, field at most 160, bio at
                    // most 1000; the field and bio errors are both shown on the bio input.
                    if (cleanName.isEmpty() || cleanName.length() > 120) {
                        name.setError("نام را بین ۱ تا ۱۲۰ حرف وارد کن.");
                        return;
                    }
                    if (cleanField.length() > 160 || cleanBio.length() > 1_000) {
                        bio.setError("رشته یا توضیح پروفایل طولانی است.");
                        return;
                    }
                    // Disabled to stop a duplicate PATCH; it is re-enabled only on failure, since
                    // success navigates to tab 4.
                    save.setEnabled(false);
                    runNetwork(() -> {
                        try {
                            client.request("PATCH", "/v1/me", new JSONObject()
                                    .put("name", LessonText.display(cleanName))
                                    .put("field", LessonText.display(cleanField))
                                    .put("bio", LessonText.display(cleanBio))
                                    .put("avatar_source_id", avatar[0] == null
                                            ? JSONObject.NULL : avatar[0]));
                            // After the PATCH the cached user is refreshed and name and field are
                            // saved locally as trimmed text, while the server receives them passed
                            // through LessonText.display.
                            client.refreshUser();
                            StudentProfile.save(host, cleanName, cleanField);
                            runUi(() -> host.communityTab(4));
                        } catch (Exception error) {
                            runUi(() -> {
                                save.setEnabled(true);
                                toast(message(error));
                            });
                        }
                    });
                });
            });
        });
    }

    void profilePortrait(ImageView image) {
        // optString can yield the text "null" for a JSON null, so both that and an empty key mean
        // no portrait and leave the view untouched.
        String key = client.user().optString("avatar_source_id");
        if (!key.isEmpty() && !key.equals("null")) image(key, image);
    }

    boolean linkingAccount() {
        return linkingAccount;
    }

    boolean linkAccount(String accessToken) {
        // Refused while a link is running, when already signed in, when the service is not
        // configured, or for a null or empty token; true only means a login attempt started.
        if (linkingAccount || client.signedIn() || !client.configured()
                || accessToken == null || accessToken.isEmpty()) {
            return false;
        }
        linkingAccount = true;
        runNetwork(() -> {
            try {
                client.login(accessToken);
            } catch (Exception ignored) {
                // A failed link is not reported; the account state is refreshed either way.
            } finally {
                // main.post is used rather than runUi so the flag is always reset, even after
                // close; the refresh itself runs only while the activity is live.
                main.post(() -> {
                    linkingAccount = false;
                    if (!closed && !host.isFinishing()) {
                        accountChanged();
                        host.studentAccountUpdated();
                    }
                });
            }
        });
        return true;
    }

    void signIn() {
        host.requestStudentSignIn(false, null);
    }

    void accountChanged() {
        // Cached images from the previous account are dropped before home reloads with the last
        // filter.
        images.clear();
        loadHome(homeFilter);
    }

    void resumeAfterSignIn() {
        // Rebuilds the current screen in place without touching history; with no screen yet it
        // falls back to tab 4.
        if (current != null) current.run();
        else host.communityTab(4);
    }

    void signedIn(String token) {
        // Login runs in the background; only on success is a toast shown, home reloaded and the
        // current screen rebuilt.
        mutate(() -> { client.login(token); return new JSONObject(); }, () -> {
            toast("حساب متصل شد.");
            loadHome(homeFilter);
            if (current != null) current.run();
        });
    }

    // ---------- Home workspace ----------
    JazveHome.Actions homeActions() {
        return new JazveHome.Actions() {
            @Override public void filter(int scope) { loadHome(scope); }
            @Override public void classes() { host.communityTab(1); }
            @Override public void classroom(JSONObject item) {
                // Items carrying local_key are local notebooks opened on the host; all others are
                // treated as remote classes by id.
                if (item.has("local_key")) {
                    host.communityOpenNotebook(item.optString("local_key"), item.optString("name"));
                } else openClass(item.optString("id"));
            }
            @Override public void document(JSONObject item) {
                if (item.has("local_id")) host.communityOpenLocal(item.optString("local_id"));
                else openPublication(item.optString("id"));
            }
            @Override public void like(JSONObject item) {
                // Arguments are the action name, the boolean field for the user's state, and the
                // counter field to adjust.
                toggle(item, "like", "is_liked", "likes_count");
            }
            @Override public void comments(JSONObject item) { openComments(item.optString("id")); }
            @Override public void bookmark(JSONObject item) {
                toggle(item, "bookmark", "is_bookmarked", "bookmarks_count");
            }
            @Override public void share(JSONObject item) {
                sharePublication(item);
            }
            @Override public void openStory(JSONObject item) { launchStudyStory(item); }
            @Override public void loadImage(String key, android.widget.ImageView target) { image(key, target); }
            @Override public void preview(JSONObject item, LinearLayout target) { previewStrip(item, target); }
            @Override public void create() { host.communityCreate(); }
            @Override public void library() { host.communityTab(1); }
            @Override public void notebook(String name) {
                host.communityOpenNotebook(MainActivity.notebookKey(name), name);
            }
            @Override public void thumbnail(JSONObject item, ImageView target) {
                // Shows the first rendered preview of the attached local lesson.
                JSONObject lesson = item.optJSONObject("_lesson");
                // The callback parameter shadows the images field, so the loader is reached
                // through JazveCommunity.this; only the first rendered page is shown, at size 280,
                // and an empty render leaves the target as is.
                if (lesson != null) previews.render(lesson, images -> {
                    if (!images.isEmpty()) JazveCommunity.this.images.loadLocal(images.get(0), 280, target);
                });
            }
            @Override public void deleteDocument(JSONObject item) {
                // Only local documents can be deleted here, with a default title when none is set;
                // remote items are ignored.
                if (item.has("local_id")) host.communityDeleteLocal(
                        item.optString("local_id"), item.optString("title", "جزوه"));
            }
            @Override public void quickAction(int index) { host.communityAction(index); }
            // Social features depend only on the client being configured, not on sign-in.
            @Override public boolean socialEnabled() { return client.configured(); }
        };
    }

    /**
     * True when back() would return false, so the caller handles back itself.
     */
    boolean atRoot() {
        return history.isEmpty();
    }
}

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
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import java.util.UUID;
import android.database.Cursor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import java.util.Locale;
import java.util.function.IntConsumer;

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
	/**
	 * filter indexes the four-entry filters array, so it must be 0 to 3; filter 2 omits local
	 * cards and keeps the server's own order.
	 */
	void loadHome(int filter) {
		if (home == null) return;
		homeFilter = filter;
		int snapshot = ++homeRevision;
		String[] filters = { "all", "mine", "popular", "new" };
		home.state.setText("در حال خواندن جزوه ها…");
		runNetwork(() -> {
			try {
				// For the popular filter, only server items are shown, so the local list is
				// replaced by an empty array.
				JSONArray local = filter == 2 ? new JSONArray() : host.communityLocalCards();
				JSONArray feed = new JSONArray(); JSONArray classes = new JSONArray(); String hint = ""; Integer nextOffset = null;
				if (client.signedIn()) {
					JSONObject item = client.request("GET", "/v1/feed?filter=" + filters[filter], null);
					feed = item.optJSONArray("items");
					// A null next_offset means the server has no more pages, so nextOffset stays
					// null and the "more" prompt is not offered.
					if (!item.isNull("next_offset")) nextOffset = item.optInt("next_offset");
					classes = client.request("GET", "/v1/classrooms?mine=true&limit=6", null).optJSONArray("items");
					// The unread count is optional; any failure is swallowed so the rest of the
					// home feed still renders.
					try { int unread = client.request("GET", "/v1/notifications?limit=1", null).optInt("unread_count"); runUi(() -> host.communityUnread(unread)); } catch (Exception ignored) {}
				} else if (filter == 2){ hint = "برای دیدن جزوه های پربازدید وارد کلاس های مشترک شو."; }
				JSONArray visible = new JSONArray();
				List<JSONObject> merged = new ArrayList<>();
				// Local entries come first, then feed entries; null arrays and non-object entries
				// are skipped.
				for (JSONArray one : new JSONArray[] { local, feed }) for (int i = 0; one != null && i < one.length(); i++) { JSONObject entry = one.optJSONObject(i); if (entry != null) merged.add(entry); }
				// Sorts newest first via timestamp(), which puts second-based and millisecond
				// values on one scale. For example, 1700000000 is below 100000000000, so it
				// becomes 1700000000000 before comparing.
				if (filter != 2) merged.sort((first, second) -> Long.compare(timestamp(second), timestamp(first)));
				for (JSONObject entry : merged) visible.put(entry);
				JSONArray sortedClasses = classes == null ? new JSONArray() : classes;
				Integer finalNext = nextOffset; JSONArray finalClasses = sortedClasses; String finalHint = hint;
				// Applies results only if no newer loadHome has started. The state label doubles
				// as a "more" button, and the listener re-checks nextFeed because the label stays
				// clickable after paging ends.
				runUi(() -> { if (snapshot != homeRevision) return; nextFeed = finalNext; home.classes(finalClasses); home.documents(visible); home.state.setText(finalNext != null ? "جزوه های بیشتر" : finalHint); home.state.setTextColor(finalNext != null ? ui.theme.accentText : ui.theme.muted); home.state.setOnClickListener(view -> { if (nextFeed != null) loadMoreHome(); }); });
			} catch (Exception problem) { runUi(() -> { if (snapshot == homeRevision) home.state.setText(message(problem)); }); }
		});
	}
	// created_at may arrive in seconds; normalize it to milliseconds.
	private static long timestamp(JSONObject entry) { long value = entry.optLong("created_at"); return value < 100000000000L ? value * 1000L : value; }
	private void loadMoreHome() {
		if (nextFeed == null || home == null) return;
		// Clearing nextFeed before the request makes repeated taps no-ops while a page loads; the
		// failure path restores the offset so the user can retry.
		Integer offset = nextFeed; int snapshot = homeRevision; int filter = homeFilter; nextFeed = null;
		runNetwork(() -> {
			try {
				String value = new String[] { "all", "mine", "popular", "new" }[filter];
				JSONObject item = client.request("GET", "/v1/feed?filter=" + value + "&offset=" + offset, null);
				// Appends rather than replaces, and takes the next offset from this reply; an
				// empty label ends paging.
				runUi(() -> { if (snapshot != homeRevision) return; home.appendDocuments(item.optJSONArray("items")); nextFeed = item.isNull("next_offset") ? null : item.optInt("next_offset"); home.state.setText(nextFeed == null ? "" : "جزوه های بیشتر"); });
			} catch (Exception problem) { runUi(() -> { if (snapshot != homeRevision) return; nextFeed = offset; home.state.setText(message(problem)); }); }
		});
	}
	/**
	 * Refreshes the same item both in the home list and in whatever screen is active, so both stay
	 * in step.
	 */
	private void refreshDocumentCard(JSONObject item) { if (home != null) { home.updateDocument(item); home.updateDocumentIn(activeScreen, item); } }
	/**
	 * Optimistic toggle: flips the flag and count locally at once, then confirms with the server
	 * or rolls back.
	 */
	private void toggle(JSONObject item, String action, String activeKey, String countKey) {
		String id = item.optString("id"), key = id + "/" + action;
		// Set.add returns false for a key already pending, so a second tap on the same action is
		// ignored until the first reply lands; items without an id are ignored too.
		if (id.isEmpty() || !pendingInteractions.add(key)) return;
		boolean currentlyActive = item.optBoolean(activeKey); int previousCount = item.optInt(countKey);
		// Math.max keeps the count at zero or above. For example, an active item that shows count
		// 0 becomes inactive with count 0, not -1.
		try { item.put(activeKey, !currentlyActive); item.put(countKey, Math.max(0, previousCount + (currentlyActive ? -1 : 1))); } catch (JSONException ignored) {}
		refreshDocumentCard(item);
		runNetwork(() -> {
			try {
				// An active item is undone with DELETE and no body; an inactive one is enabled
				// with POST and an empty JSON object.
				JSONObject response = client.request(currentlyActive ? "DELETE" : "POST", "/v1/publications/" + id + "/" + action, currentlyActive ? null : new JSONObject());
				// The server's enabled flag and count replace the optimistic guess, correcting any
				// drift.
				boolean active = response.optBoolean("enabled"); int count = response.optInt("count");
				runUi(() -> {
					pendingInteractions.remove(key);
					try { item.put(activeKey, active); item.put(countKey, count); } catch (JSONException ignored) {}
					refreshDocumentCard(item);
				});
			} catch (Exception problem) {
				runUi(() -> {
					pendingInteractions.remove(key);
					// On failure, restores the values captured before the optimistic change and
					// shows the error.
					try { item.put(activeKey, currentlyActive); item.put(countKey, previousCount); } catch (JSONException ignored) {}
					refreshDocumentCard(item); toast(message(problem));
				});
			}
		});
	}
	private void image(String id, ImageView view) { images.load(id, 420, view); }
	/**
	 * Prefers up to three server preview images. If there are none, it renders the attached
	 * _lesson locally. With neither, it shows a plain open label.
	 */
	private void previewStrip(JSONObject item, LinearLayout strip) {
		JSONArray previews = item.optJSONArray("previews");
		if (previews != null && previews.length() > 0) {
			for (int i = 0; i < Math.min(3, previews.length()); i++) image(previews.optJSONObject(i).optString("source_id"), previewImage(strip)); return;
		}
		JSONObject lesson = item.optJSONObject("_lesson");
		if (lesson == null) { TextView text = ui.text("باز کردن جزوه", 13, true); text.setTextColor(ui.theme.accentText); strip.addView(text); return; }
		TextView loading = ui.text("پیش نمایش جزوه…", 12, false); loading.setTextColor(ui.theme.muted); strip.addView(loading);
		// The render callback may arrive after the user has left the screen, so a detached strip
		// is left untouched.
		this.previews.render(lesson, paths -> { if (!strip.isAttachedToWindow()) return; strip.removeAllViews(); if (paths.isEmpty()) strip.addView(ui.text("خواندن جزوه", 13, true)); else for (File path : paths) images.loadLocal(path, 420, previewImage(strip)); });
	}
	private ImageView previewImage(LinearLayout strip) {
		FrameLayout frame = new FrameLayout(host);
		frame.setBackground(ui.bordered(ui.theme.raised, ui.theme.line, 1, 10));
		frame.setClipToOutline(true);
		frame.setPadding(ui.dp(1), ui.dp(1), ui.dp(1), ui.dp(1));
		ImageView image = new ImageView(host); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		frame.addView(image, new FrameLayout.LayoutParams(-1, -1));
		// Zero width with weight 1 splits the strip's width equally among the frames, at a fixed
		// 116dp height.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ui.dp(116), 1); params.setMarginEnd(ui.dp(6));
		strip.addView(frame, params);
		return image;
	}
	void classrooms() { primary(this::renderClasses); }
	private void renderClasses() {
		LinearLayout root = screen(client.configured() ? "کلاس ها" : "درس ها", 1);
		// The shared-class actions appear only when the client is configured; otherwise the screen
		// lists local courses alone.
		if (client.configured()) { LinearLayout actions = ui.row(); actions.addView(ui.button("کلاس جدید", true, this::createClass), new LinearLayout.LayoutParams(0, -2, 1)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1); params.setMarginStart(ui.dp(8)); actions.addView(ui.button("ورود با دعوت", false, this::joinInvite), params); root.addView(actions); }
		ui.section(root, client.configured() ? "درس های شخصی" : "درس های من", "درس جدید", () -> host.communityAction(5));
		LinearLayout local = ui.column(); root.addView(local);
		load(local, () -> new JSONObject().put("items", host.communityLocalCourses()), item -> {
			JSONArray courses = item.optJSONArray("items");
			if (courses.length() == 0) local.addView(ui.empty("هنوز درسی نساختی", "اولین درس خودت را بساز یا از خانه ویس و عکس اضافه کن.", "ساخت درس جدید", () -> host.communityAction(5)), ui.margin(8));
			for (int i = 0; i < courses.length(); i++) {
				JSONObject course = courses.optJSONObject(i);
				local.addView(ui.action(JazveIcon.Kind.CLASSES, course.optString("name"), course.optString("professor"), () -> host.communityOpenNotebook(course.optString("local_key"), course.optString("name"))), ui.margin(8));
			}
		});
		if (!client.configured()) return;
		ui.section(root, "کلاس های مشترک", "", () -> {});
		// Without an account, the shared-class section stops after its header.
		if (!account(root)) return;
		EditText query = ui.input("جستجو در کلاس ها"); root.addView(query, ui.margin(10));
		LinearLayout remote = ui.column(); root.addView(remote);
		// Each search bumps its own search counter, so an older search's results are dropped,
		// clears old results and sends the trimmed-free raw query text URL-encoded through enc.
		int[] searchRevision = {0};
		Runnable search = () -> { int mine = ++searchRevision[0]; remote.removeAllViews(); String value = query.getText().toString(); load(remote, () -> client.request("GET", "/v1/classrooms?q=" + enc(value), null), item -> { if (mine != searchRevision[0]) return;
			JSONArray items = item.optJSONArray("items");
			if (items.length() == 0) remote.addView(ui.empty("کلاسی پیدا نشد", "کلاس خودت را بساز یا از همکلاسی ات دعوت بگیر.", "ساخت کلاس", this::createClass));
			for (int i = 0; i < items.length(); i++) { JSONObject classroom = items.optJSONObject(i); remote.addView(ui.action(JazveIcon.Kind.CLASSES, classroom.optString("name"), classroom.optString("professor") + " · " + classroom.optInt("member_count") + " عضو", () -> openClass(classroom.optString("id"))), ui.margin(8)); }
		}); };
		// Runs the search once with the current, initially empty, query to fill the list on first
		// display.
		root.addView(ui.button("جستجو", false, search), ui.margin(8)); search.run();
	}
	void createClass() { enter(() -> {
		LinearLayout root = screen("ساخت کلاس", 1); if (!account(root)) return;
		Map<String, EditText> fields = new LinkedHashMap<>(); String[] keys = { "name", "professor", "university", "faculty", "field", "semester" }; String[] labels = { "نام درس یا کلاس", "نام استاد", "دانشگاه", "دانشکده", "رشته", "ترم" };
		for (int i = 0; i < keys.length; i++) { EditText field = ui.input(labels[i]); root.addView(field, ui.margin(10)); fields.put(keys[i], field); }
		// Checked by default, so new classes are private unless the user opts out.
		CheckBox privateClass = new CheckBox(host); privateClass.setText("کلاس خصوصی؛ عضویت فقط با دعوت"); privateClass.setTextColor(ui.theme.ink); privateClass.setTypeface(ui.regular); privateClass.setChecked(true); root.addView(privateClass, ui.margin(12));
		// A one-element array lets the upload callback store the cover id from inside a lambda;
		// null means no cover is sent.
		String[] cover = new String[] { null }; TextView coverText = ui.text("کاور اختیاری است.", 12, false); root.addView(coverText, ui.margin(10));
		root.addView(ui.button("انتخاب عکس کاور", false, () -> pickUpload("image/*", item -> { cover[0] = item.optString("id"); coverText.setText("عکس کاور آماده است."); })), ui.margin(8));
		// A blank name sets an error on the field and stops. All six fields are sent as typed,
		// plus visibility and an optional cover id, and the class list reopens after the request.
		root.addView(ui.button("ساخت کلاس", true, () -> { if (fields.get("name").getText().toString().trim().isEmpty()) { fields.get("name").setError("نام کلاس را وارد کن."); return; } JSONObject request = new JSONObject(); try { for (String key : keys) request.put(key, fields.get(key).getText().toString()); request.put("visibility", privateClass.isChecked() ? "private" : "public"); if (cover[0] != null) request.put("cover_source_id", cover[0]); } catch (JSONException ignored) {} mutate(() -> client.request("POST", "/v1/classrooms", request), this::classrooms); }), ui.margin(20));
	}); }
	private void joinInvite() {
		LinearLayout box = ui.column(); box.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(12)); EditText field = ui.input("کد یا لینک دعوت"); field.setTextDirection(View.TEXT_DIRECTION_LTR); box.addView(field);
		// Accepts either a bare code or a link; 8 is the length of "/invite/", so text after its
		// last occurrence is taken, for example ".../invite/abc" gives "abc".
		JazveDialogs.builder(host, ui.theme).setTitle("ورود به کلاس").setView(box).setNegativeButton("انصراف", null).setPositiveButton("عضویت", (dialog, button) -> { String value = field.getText().toString().trim(); String token = value.contains("/invite/") ? value.substring(value.lastIndexOf("/invite/") + 8) : value; mutate(() -> client.request("POST", "/v1/classrooms/join-invite", new JSONObject().put("token", token)), this::classrooms); }).show();
	}
	void openClass(String id) { enter(() -> renderClass(id)); }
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
    /** صفحهٔ اعلان‌ها با زبانه‌های دسته‌بندی و خط‌های تاریخ. */
    void notifications() {
        enter(() -> {
            final LinearLayout page = screen("اعلان‌ها", 0);
            boolean dark = ui.theme.dark;
            // In the dark theme, ink and amber come from the theme; otherwise fixed colours are
            // used. updateTabs reads both, so tab styling follows the same switch.
            int ink = dark ? ui.theme.ink : 0xff192a4c;
            int amber = dark ? ui.theme.accent : 0xffc3491b;

            /* سرایند: عنوان + زنگِ اعلان روی کاغذ. */
            LinearLayout head = ui.row();
            head.setGravity(Gravity.CENTER);
            TextView title = ui.text("اعلان‌ها", 23, true);
            title.setTextColor(ink);
            head.addView(title);
            LinearLayout.LayoutParams bellParams = new LinearLayout.LayoutParams(
                    ui.dp(42), ui.dp(42));
            bellParams.setMarginStart(ui.dp(6));
            head.addView(new InkNotebook(ui, InkNotebook.Drawing.BELL), bellParams);
            page.addView(head, ui.margin(4));

            LinearLayout rule = ui.row();
            rule.setGravity(Gravity.CENTER);
            rule.addView(SketchSurface.markerUnderline(host, 0xfff3b84a),
                    new LinearLayout.LayoutParams(ui.dp(170), ui.dp(10)));
            page.addView(rule, ui.margin(2));

            /* زبانه‌های دسته‌بندی: همه/درس‌ها/مرور/سیستم. */
            String[] tabs = {"همه", "درس‌ها", "مرور", "سیستم"};
            LinearLayout tabBar = ui.row();
            tabBar.setBackground(SketchSurface.card(host, ui.theme, 20, 501));
            tabBar.setPadding(ui.dp(4), ui.dp(4), ui.dp(4), ui.dp(4));
            TextView[] tabViews = new TextView[tabs.length];
            // The index is wrapped in a one-element array because lambdas may only capture
            // effectively final locals, and the tab click listeners must be able to change it.
            int[] active = {0};
            LinearLayout list = ui.column();

            // Rebuilds the list from nothing on every call, so switching tabs never stacks cards.
            // Index 0 shows everything, 1 shows notes, 2 shows review and 3 shows system. For
            // example, with sel 2 the list gets the today ribbon and review card, then the
            // yesterday ribbon and the new flashcards card, and no note card.
            Runnable renderList = () -> {
                list.removeAllViews();
                int sel = active[0];
                /* --- امروز --- */
                if (sel == 0 || sel == 2) {
                    addDateRibbon(list, "امروز");
                    addNotifCard(list, "زمان مرور فرارسید",
                            "فلش کارت های درس های اخیرت برای مرور آماده هستند.", "۱۲:۱۰", true,
                            InkNotebook.Drawing.CARDS, "▶ شروع مرور", null, false,
                            () -> host.communityAction(9));
                }
                if (sel == 0 || sel == 1) {
                    if (sel == 1) addDateRibbon(list, "امروز");
                    JSONArray saved = null;
                    // Any failure reading local cards is swallowed. saved then stays null and the
                    // branch below falls back to the record-or-upload prompt card.
                    try {
                        saved = host.communityLocalCards();
                    } catch (Exception ignored) {
                    }
                    if (saved != null && saved.length() > 0) {
                        /* اگر جزوهٔ ذخیره‌شده‌ای هست، اولینش را به‌جای نمونهٔ قالب نشان بده. */
                        final JSONObject newest = saved.optJSONObject(0);
                        final String noteTitle = newest.optString("title", "جزوه جدید آماده شد");
                        String course = newest.optString("course", "جزوه کلاسی");
                        final String noteId = newest.optString("local_id", "");
                        addNotifCard(list, "جزوه جدید آماده شد",
                                (noteTitle.equals(course)
                                        ? course + " — نسخه هوشمند آماده مطالعه"
                                        : course + " — " + noteTitle),
                                "۱۱:۴۵", true, InkNotebook.Drawing.NOTEBOOK, "باز کردن", "مشاهده",
                                false,
                                () -> {
                                    // optString defaults local_id to an empty string. A note
                                    // without an id therefore opens tab 1 instead of a specific
                                    // note.
                                    if (!noteId.isEmpty()) host.communityOpenLocal(noteId); else host.communityTab(1);
                                });
                    } else {
                        addNotifCard(list, "جزوه جدید آماده شد",
                                "اولین جلسه خودت را ضبط یا بارگذاری کن تا جزوه هوشمند ساخته شود.",
                                "۱۱:۴۵", true, InkNotebook.Drawing.NOTEBOOK, "شروع ضبط", null, false,
                                host::communityCreate);
                    }
                }

                // Tab 3 skips the yesterday ribbon because it has no cards under that date.
                if (sel == 0 || sel == 1 || sel == 2) {
                    /* --- دیروز --- */
                    addDateRibbon(list, "دیروز");
                }
                if (sel == 0 || sel == 1) {
                    addNotifCard(list, "پردازش فایل تکمیل شد",
                            "فایل صوتی جلسه با موفقیت به متن و جزوه تبدیل شد.", "۱۹:۲۰", false,
                            InkNotebook.Drawing.GRAPH, null, null, true,
                            () -> host.communityTab(1));
                }
                if (sel == 0 || sel == 2) {
                    addNotifCard(list, "فلش کارت های جدید",
                            "کارت های مرور از نکات مهم جزوه های ذخیره شده ساخته شدند.", "۱۴:۰۵",
                            false, InkNotebook.Drawing.CARDS, null, null, false,
                            () -> host.communityAction(9));
                }

                if (sel == 0 || sel == 3) {
                    /* --- هفته گذشته (اعلان سیستمی) --- */
                    addDateRibbon(list, "هفته گذشته");
                    addNotifCard(list, "آماده‌سازی موتور هوشمند",
                            "مدل‌های پردازش جزوه و استخراج فرمول روی دستگاه آماده هستند.", "چهارشنبه ۲۱:۳۰", false,
                            InkNotebook.Drawing.BELL, null, null, false, () -> {
                            });
                }
                /* اعلان‌های شبکهٔ اجتماعی (واقعی از سرور، با tap → مقصد) */
                if (client.signedIn()) {
                    final LinearLayout feed = ui.column();
                    list.addView(feed, ui.margin(8));
                    load(feed, () -> client.request("GET", "/v1/notifications", null), data -> {
                        // The host's unread count is refreshed on every render; optInt gives 0
                        // when the field is missing.
                        host.communityUnread(data.optInt("unread_count"));
                        JSONArray items = data.optJSONArray("items");
                        // An empty or missing items array leaves the feed column empty, with no
                        // network ribbon.
                        if (items == null || items.length() == 0) return;
                        addDateRibbon(feed, "فعالیت‌های شبکه");
                        for (int i = 0; i < items.length(); i++) {
                            final JSONObject n = items.optJSONObject(i);
                            String kind = n.optString("kind");
                            // like, follow and message each get their own sentence; any other kind
                            // is treated as a comment or reply.
                            String text = kind.equals("like") ? "جزوه ات را پسندید"
                                    : kind.equals("follow") ? "تو را دنبال کرد"
                                    : kind.equals("message") ? "پیام فرستاد" : "برای تو نظر یا پاسخ نوشت";
                            addNotifCard(feed, n.optString("actor_name"), text, "تازه",
                                    true, InkNotebook.Drawing.BELL, "مشاهده", null, false,
                                    () -> mutate(() -> client.request("POST",
                                            "/v1/notifications/" + n.optString("id") + "/read", new JSONObject()), () -> {
                                        if (kind.equals("follow")) openUser(n.optString("actor_id"));
                                        else if (kind.equals("message")) openConversation(n.optString("target_id"), "گفتگو");
                                        else openPublication(n.optString("target_id"));
                                    }));
                        }
                    });
                }
            };
            // Restyles all four tabs from active[0]. Only the active tab gets a background, seeded
            // 510 + i, so tab 3 uses 513; the others are cleared to null.
            Runnable updateTabs = () -> {
                for (int i = 0; i < tabs.length; i++) {
                    boolean on = i == active[0];
                    tabViews[i].setBackground(on
                            ? SketchSurface.amberActive(host, ui.theme, 15, 510 + i) : null);
                    tabViews[i].setTextColor(on ? amber : ink);
                }
            };

            // Each tab has width 0 and weight 1, so the four share the bar equally. A click
            // records its index, restyles the tabs and rebuilds the list, in that order.
            for (int i = 0; i < tabs.length; i++) {
                final int index = i;
                TextView tab = ui.text(tabs[i], 12.5f, true);
                tab.setGravity(Gravity.CENTER);
                tab.setSingleLine(true);
                tab.setPadding(ui.dp(6), ui.dp(9), ui.dp(6), ui.dp(9));
                tab.setOnClickListener(v -> {
                    active[0] = index;
                    updateTabs.run();
                    renderList.run();
                });
                tabViews[i] = tab;
                tabBar.addView(tab, new LinearLayout.LayoutParams(0, -2, 1));
            }
            // Tab 0 is styled as active before the first render, so the initial list matches the
            // highlighted tab.
            updateTabs.run();
            page.addView(tabBar, ui.margin(12));
            page.addView(list, ui.margin(6));
            renderList.run();
        });
    }
    /** خط تاریخ: قرص کاغذی با آیکون تقویم + خط ممتد. */
    private void addDateRibbon(LinearLayout parent, String label) {
        // A row holding a pill (calendar icon and label) followed by a 1dp divider line.
        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout pill = ui.row();
        pill.setGravity(Gravity.CENTER_VERTICAL);
        pill.setBackground(SketchSurface.markerBadge(host,
                ui.theme.dark ? 0xff3a2d18 : 0xfffad896));
        pill.setPadding(ui.dp(12), ui.dp(4), ui.dp(12), ui.dp(4));
        JazveIcon calendar = new JazveIcon(host, JazveIcon.Kind.CALENDAR,
                ui.theme.dark ? ui.theme.ink : 0xff192a4c);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ui.dp(14), ui.dp(14));
        iconParams.setMarginEnd(ui.dp(5));
        pill.addView(calendar, iconParams);
        TextView text = ui.text(label, 12, true);
        text.setTextColor(ui.theme.dark ? ui.theme.ink : 0xff192a4c);
        pill.addView(text);
        row.addView(pill, new LinearLayout.LayoutParams(-2, -2));
        View line = new View(host);
        line.setBackgroundColor(ui.theme.dark ? 0x33ffffff : 0x28192a4c);
        // Width 0 with weight 1 lets the divider fill whatever width the wrap-content pill leaves.
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(0, ui.dp(1), 1);
        lineParams.setMarginStart(ui.dp(10));
        row.addView(line, lineParams);
        parent.addView(row, ui.margin(12));
    }
    /** کارت اعلان با آیکون، عنوان، متن، زمان و دکمه‌های اختیاری. */
    private void addNotifCard(LinearLayout parent, String title, String body, String time,
                              boolean unread, InkNotebook.Drawing drawing, String primary,
                              String secondary, boolean waveform, Runnable action) {
        // primary and secondary may be null, and waveform adds a player chip. The one action
        // runnable serves the whole card and every button, so all of them do the same thing.
        boolean dark = ui.theme.dark;
        int ink = dark ? ui.theme.ink : 0xff192a4c;
        int amber = dark ? ui.theme.accent : 0xffc3491b;
        LinearLayout card = ui.column();
        // The seed is 520 plus the parent's current child count, so each card in a parent gets a
        // different value. Ribbons count as children too; a card added after two children uses
        // 522.
        card.setBackground(SketchSurface.card(host, ui.theme, 18, 520 + parent.getChildCount()));
        card.setPadding(ui.dp(13), ui.dp(11), ui.dp(13), ui.dp(11));

        LinearLayout top = ui.row();
        top.setGravity(Gravity.TOP);
        InkNotebook glyph = new InkNotebook(ui, drawing);
        LinearLayout.LayoutParams glyphParams = new LinearLayout.LayoutParams(ui.dp(42), ui.dp(42));
        glyphParams.setMarginEnd(ui.dp(10));
        top.addView(glyph, glyphParams);

        LinearLayout lines = ui.column();
        TextView heading = ui.text(title, 14.5f, true);
        heading.setTextColor(ink);
        lines.addView(heading);
        TextView detail = ui.text(body, 12, false);
        detail.setTextColor(ui.theme.muted);
        // The body is capped at two lines, so long server or note text cannot stretch the card.
        detail.setMaxLines(2);
        lines.addView(detail, ui.margin(3));
        top.addView(lines, new LinearLayout.LayoutParams(0, -2, 1));

        LinearLayout right = ui.row();
        right.setGravity(Gravity.CENTER_VERTICAL);
        TextView clock = ui.text(time, 11, false);
        clock.setTextColor(ui.theme.muted);
        right.addView(clock);
        // Unread cards show an amber dot; read ones show a muted check mark at a slightly larger
        // size.
        TextView dot = ui.text(unread ? "●" : "✓", unread ? 10 : 12, true);
        dot.setTextColor(unread ? amber : ui.theme.muted);
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(-2, -2);
        dotParams.setMarginStart(ui.dp(5));
        right.addView(dot, dotParams);
        top.addView(right, new LinearLayout.LayoutParams(-2, -2));
        card.addView(top);

        // The action row is built only when there is a primary label or a waveform. A secondary
        // label alone is not shown, because it sits inside this block.
        if (primary != null || waveform) {
            LinearLayout actionRow = ui.row();
            actionRow.setGravity(Gravity.CENTER_VERTICAL);
            if (primary != null) {
                TextView open = ui.text(primary, 12, true);
                open.setTextColor(amber);
                open.setBackground(ui.bordered(dark ? 0xff281f1a : 0xfffff5ea, amber, 1.2f, 14));
                open.setPadding(ui.dp(14), ui.dp(6), ui.dp(14), ui.dp(6));
                // The button runs the same action as the card's own click listener.
                open.setOnClickListener(v -> action.run());
                LinearLayout.LayoutParams openParams = new LinearLayout.LayoutParams(-2, -2);
                openParams.setMarginEnd(ui.dp(8));
                actionRow.addView(open, openParams);
            }
            if (secondary != null) {
                TextView see = ui.text(secondary, 12, true);
                see.setTextColor(ink);
                see.setBackground(ui.bordered(dark ? ui.theme.raised : 0xfffffcf4, ink, 1.1f, 14));
                see.setPadding(ui.dp(14), ui.dp(6), ui.dp(14), ui.dp(6));
                see.setOnClickListener(v -> action.run());
                actionRow.addView(see, new LinearLayout.LayoutParams(-2, -2));
            }
            if (waveform) {
                LinearLayout player = ui.row();
                player.setGravity(Gravity.CENTER_VERTICAL);
                player.setBackground(ui.bordered(dark ? ui.theme.raised : 0xfffffcf4, ink, 1.1f, 14));
                player.setPadding(ui.dp(10), ui.dp(5), ui.dp(10), ui.dp(5));
                TextView play = ui.text("▶", 12, true);
                play.setTextColor(ink);
                player.addView(play);
                View wave = InkNotebook.waveform(host, ink, 16);
                LinearLayout.LayoutParams waveParams = new LinearLayout.LayoutParams(ui.dp(92), ui.dp(18));
                waveParams.setMarginStart(ui.dp(8));
                waveParams.setMarginEnd(ui.dp(8));
                player.addView(wave, waveParams);
                TextView length = ui.text("۱:۰۴:۲۷", 11, true);
                length.setTextColor(ink);
                player.addView(length);
                // The player chip is also wired to the card's action rather than to any playback.
                player.setOnClickListener(v -> action.run());
                actionRow.addView(player, new LinearLayout.LayoutParams(-2, -2));
            }
            card.addView(actionRow, ui.margin(9));
        }
        JazveMotion.attachTactilePress(card, 0.98f, true);
        card.setOnClickListener(v -> action.run());
        parent.addView(card, ui.margin(8));
    }
    void search() {
        // The search page is a text field, a button and one results column that every request
        // writes into.
        enter(() -> {
            LinearLayout page = screen("جستجو", 0);
            EditText query = ui.input("نام درس، جزوه یا دانشجو");
            page.addView(query);
            LinearLayout results = ui.column();
            page.addView(ui.button("جستجو", true, () -> {
                // Results from the previous search are cleared before anything else. When
                // account(results) reports false, the handler stops and sends no requests.
                results.removeAllViews();
                if (!account(results)) return;
                String text = query.getText().toString().trim();
                // The query is trimmed before the length check; for example, "a " becomes "a" of
                // length 1, which shows the field error and sends nothing.
                if (text.length() < 2) {
                    query.setError("حداقل دو حرف بنویس.");
                    return;
                }
                // revision counts searches that passed validation.
                revision++;
                // The query is passed through enc before it is put into the URL, for each of the
                // three requests.
                load(results, () -> client.request(
                        "GET", "/v1/search/users?q=" + enc(text), null), data -> {
                    // Each section header gets an empty second argument and a no-op action, so it
                    // is a label only.
                    ui.section(results, "دانشجوها", "", () -> {
                    });
                    JSONArray users = data.optJSONArray("items");
                    for (int i = 0; i < users.length(); i++) {
                        JSONObject user = users.optJSONObject(i);
                        results.addView(ui.action(JazveIcon.Kind.PROFILE,
                                        user.optString("name"), user.optString("field"),
                                        () -> openUser(user.optString("id"))),
                                ui.margin(8));
                    }
                });
                // Classrooms and notes go into the same results column as users, so their sections
                // are added after whatever is already there.
                load(results, () -> client.request(
                        "GET", "/v1/classrooms?q=" + enc(text), null), data -> {
                    ui.section(results, "کلاس ها", "", () -> {
                    });
                    JSONArray classes = data.optJSONArray("items");
                    for (int i = 0; i < classes.length(); i++) {
                        JSONObject group = classes.optJSONObject(i);
                        results.addView(ui.action(JazveIcon.Kind.CLASSES,
                                        group.optString("name"), group.optString("professor"),
                                        () -> openClass(group.optString("id"))),
                                ui.margin(8));
                    }
                });
                load(results, () -> client.request(
                        "GET", "/v1/feed?q=" + enc(text), null), data -> {
                    ui.section(results, "جزوه ها", "", () -> {
                    });
                    JSONArray papers = data.optJSONArray("items");
                    for (int i = 0; i < papers.length(); i++) {
                        // Each note item is turned into a view by home.document, with a wider 12
                        // margin than the user and class rows.
                        results.addView(home.document(papers.optJSONObject(i)),
                                ui.margin(12));
                    }
                });
            }), ui.margin(10));
            page.addView(results);
        });
    }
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
private void submitPublication(JSONObject item, JSONObject snapshot, String classId,
 String visibility, JSONArray sourceIds) {
  LinearLayout status = screen("در حال آماده سازی انتشار", 2);
  // If revision changes while previews render, the upload step is skipped entirely.
  int rev = revision;
    TextView progress = ui.text("ساخت پیش نمایش واقعی جزوه…", 14, false); status.addView(progress);
  previews.render(snapshot, previewFiles -> { if (closed || rev != revision) return; runNetwork(() -> {
   try {
    JSONArray previewIds = new JSONArray();
      for (File preview : previewFiles) {
        // Checked before each preview upload, so a cancelled worker stops before the next file;
        // the InterruptedIOException falls into the catch below.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        previewIds.put(client.upload(preview, "preview.png", "image/png", null).getString("id"));
   }
    JSONObject content=new JSONObject().put("notes",snapshot.getJSONObject("notes")).put("details",snapshot.optJSONObject("details"));
    // local_revision is the hash of the same content string that is sent as snapshot, so the two
    // always describe the same payload.
    JSONObject document=client.request("POST","/v1/documents",new JSONObject().put("local_revision",KnowledgeSnapshot.hash(content.toString())).put("title",item.optString("title")).put("course",item.optString("course")).put("snapshot",content));
    JSONObject body=new JSONObject().put("document_id",document.getString("id")).put("visibility",visibility).put("preview_ids",previewIds).put("source_ids",sourceIds);
    // classroom_id is included only when a class was chosen; otherwise the field is absent.
    if(classId!=null) body.put("classroom_id",classId); JSONObject out=client.request("POST","/v1/publications",body);
    // A pending review_status takes priority over the visibility message. Home is reloaded in
    // every case, but the new publication opens only if no newer flow has started.
    runUi(()->{toast("pending".equals(out.optString("review_status"))?"جزوه ذخیره شد و برای انتشار عمومی در صف بررسی است.":visibility.equals("private")?"نسخه خصوصی ذخیره شد.":"جزوه با دسترسی انتخاب شده منتشر شد."); loadHome(homeFilter); if(rev==revision) openPublication(out.optString("id"));
   });
  } catch (Exception e) { runUi(()->{ if(rev==revision){progress.setText(message(e)); status.addView(ui.button("بازگشت به جزوه ها", false, () -> host.communityTab(1)), ui.margin(16));}});
  } });
 });
  }
/**
 * Reasons shorter than five characters are refused locally with no request sent; for example
 * "spam" (4 characters) is rejected.
 */
private void report(String type, String id) { textPrompt("دلیل گزارش", reason->{ if(reason.length()<5){toast("دلیل گزارش را کامل تر بنویس."); return;}
  mutate(()->client.request("POST","/v1/reports",new JSONObject().put("target_type",type).put("target_id",id).put("reason",reason)),()->toast("گزارش برای بررسی ثبت شد."));}); }
private void pickUpload(String mime, Consumer<JSONObject> consumer) {
  // With no signed-in user, the sign-in flow starts instead and the picker never opens.
  if (!client.signedIn()) { signIn(); return; }
  host.communityPickFile(mime, uri -> {
    if (closed || host.isFinishing()) return;
      LinearLayout box = ui.column(); box.setPadding(ui.dp(20),ui.dp(16),ui.dp(20),ui.dp(16));
    TextView progress = ui.text("در حال ارسال فایل…", 14, false); box.addView(progress);
    AlertDialog dialog = JazveDialogs.builder(host, ui.theme)
        .setTitle("ارسال فایل انتخاب شده").setView(box).setCancelable(false).create();
    // The dialog is registered here so it can be tracked until dismissDialog runs.
    activeDialogs.add(dialog); dialog.show(); runNetwork(() -> {
      File temporary = null;
      try {
        String name = "فایل کلاس", kind = "application/octet-stream";
        try (Cursor metadata = host.getContentResolver().query(uri,
            new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
          // If the provider gives no display name, the default name set above is kept.
          if (metadata != null && metadata.moveToFirst() && !metadata.isNull(0))
              name = metadata.getString(0);
        }
        String resolved = host.getContentResolver().getType(uri);
        if (resolved != null) kind = resolved;
        temporary = File.createTempFile("social-upload-", ".bin", host.getCacheDir());
        // Copy the picked content into a temporary file, capped at 256 MiB
        try (InputStream in = host.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(temporary)) {
          if (in == null) throw new IOException("فایل خوانده نشد."); byte[] b = new byte[65536];
          long total = 0; for (int n; (n = in.read(b)) != -1; ) { total += n;
            // The limit is checked before each write. A read that pushes the total past 268435456
            // bytes aborts without writing that chunk, and the temporary file is still deleted in
            // finally.
            if (total > 256L * 1024L * 1024L) throw new IOException("فایل برای اشتراک در کلاس بزرگ است.");
            out.write(b, 0, n); }
        }
        JSONObject uploaded = client.upload(temporary, name, kind, p ->
            runUi(() -> progress.setText("در حال ارسال فایل (" + JozveshoEngine.persianDigits(p) + "٪)")));
        // Closing the dialog and handing over the result happen in one UI task, so the consumer
        // never runs while the progress dialog is still showing.
        runUi(() -> { dismissDialog(dialog); consumer.accept(uploaded); });
      } catch (Exception e) { runUi(() -> { dismissDialog(dialog); toast(message(e)); }); }
      finally { if (temporary!=null) temporary.delete(); }
    });
  });
}
void logout() { host.studentLogout(); }
    /**
     * Appearance screen: display mode choice, accent swatches, a hex field and a
     * live preview; saving stores the theme, syncs it when signed in and recreates the activity.
     */
    void appearance() {
        // The whole screen is built inside the lambda handed to enter, with root as the container
        // every card is added to.
        enter(() -> {
            LinearLayout root = screen("ظاهر و رنگ برنامه", 4);
            // Dark themes reuse the theme's ink for headings; light themes use one fixed heading
            // color.
            int appearanceTitleInk = ui.theme.dark ? ui.theme.ink : 0xff192a4c;
            LinearLayout appearanceHeader = ui.column();
            appearanceHeader.setGravity(Gravity.CENTER_HORIZONTAL);
            TextView appearanceHeading = ui.text("ظاهر و رنگ برنامه", 19f, true);
            appearanceHeading.setTextColor(appearanceTitleInk);
            appearanceHeading.setGravity(Gravity.CENTER);
            appearanceHeader.addView(appearanceHeading);
            LinearLayout.LayoutParams appearanceUnderlineParams = new LinearLayout.LayoutParams(ui.dp(150), ui.dp(8));
            appearanceUnderlineParams.topMargin = ui.dp(2);
            appearanceHeader.addView(SketchSurface.markerUnderline(host, 0xfff3b84a), appearanceUnderlineParams);
            TextView appearanceIntro = ui.text("تم کاغذی، حالت شب و رنگ اصلی دکمه‌های جزوه شو را شخصی‌سازی کن", 11.6f, false);
            appearanceIntro.setTextColor(ui.theme.muted);
            appearanceIntro.setGravity(Gravity.CENTER);
            appearanceHeader.addView(appearanceIntro, ui.margin(4));
            root.addView(appearanceHeader, ui.margin(2));
            // modes and names are parallel arrays: the label at index i is shown, and modes[i] is
            // what gets saved.
            String[] modes = new String[]{"system", "light", "dark", "amoled"};
            String[] names = new String[]{"خودکار", "روشن", "تیره", "AMOLED"};
            // A one-element array lets the click lambdas and update change the choice; it stays 0
            // ("system") if the current mode matches none of the four.
            int[] selected = new int[]{0};
            // For example, a current mode of "dark" leaves selected[0] at 2.
            for (int i = 0; i < modes.length; i++) if (modes[i].equals(ui.theme.mode)) selected[0] = i;
            LinearLayout modeCard = ui.column();
            modeCard.setBackground(SketchSurface.card(host, ui.theme, 16f, 811));
            modeCard.setPadding(ui.dp(14), ui.dp(13), ui.dp(14), ui.dp(14));
            TextView modeHeading = ui.text("حالت نمایش صفحه", 13.8f, true);
            modeHeading.setTextColor(appearanceTitleInk);
            modeCard.addView(modeHeading);
            LinearLayout modeRow = ui.row();
            TextView[] modeButtons = new TextView[4];
            // Created before update so the lambda can read it; the sample hex is only the hint,
            // and the real text is set further down.
            EditText input = ui.input("#C3491B");
            LinearLayout preview = ui.column();
            preview.setPadding(ui.dp(15), ui.dp(14), ui.dp(15), ui.dp(15));
            TextView previewTitle = ui.text("پیش‌نمایش زنده ظاهر برنامه", 15f, true);
            TextView previewBody = ui.text("رنگ دکمه‌ها، برچسب‌ها و بخش‌های فعال با انتخاب تو هماهنگ می‌شود.", 11.8f, false);
            TextView previewButton = ui.text("دکمه نمونه جزوه شو", 13f, true);
            // Both arrays are filled by the swatch loop below, so update skips any entry that is
            // still null.
            TextView[] accentCheckmarks = new TextView[JazveTheme.ACCENTS.length];
            FrameLayout[] accentSwatches = new FrameLayout[JazveTheme.ACCENTS.length];
            // Recomputes the whole screen from selected[0] and the hex text; mode clicks, every
            // text edit and the initial paint all go through this one runnable.
            Runnable update = () -> {
                for (int i = 0; i < modes.length; i++) {
                    boolean selectedMode = i == selected[0];
                    modeButtons[i].setBackground(selectedMode ? SketchSurface.ctaPill(host, ui.theme, 12f, 820 + i) : SketchSurface.card(host, ui.theme, 12f, 830 + i));
                    modeButtons[i].setTextColor(selectedMode ? 0xfffffaf0 : appearanceTitleInk);
                }
                int previewAccent = ui.theme.accent;
                // If parseHex throws, the preview keeps the current theme accent and the field
                // shows an error instead of the preview failing.
                try { previewAccent = JazveTheme.parseHex(input.getText().toString()); input.setError(null); }
                catch (IllegalArgumentException ignored) { input.setError("کد رنگ را مثل #C3491B بنویس."); }
                for (int i = 0; i < JazveTheme.ACCENTS.length; i++) {
                    // Only the low 24 bits are compared, so alpha is ignored: 0xFFC3491B and
                    // 0x00C3491B count as the same swatch and get the checkmark and thick border.
                    boolean matches = (JazveTheme.ACCENTS[i] & 0xFFFFFF) == (previewAccent & 0xFFFFFF);
                    if (accentCheckmarks[i] != null) accentCheckmarks[i].setVisibility(matches ? View.VISIBLE : View.GONE);
                    if (accentSwatches[i] != null) accentSwatches[i].setBackground(ui.bordered(JazveTheme.ACCENTS[i],
                            matches ? (ui.theme.dark ? 0xfffff4e0 : 0xff192a4c) : 0x33000000,
                            matches ? 2.4f : 1f, 14f));
                }
                JazveTheme previewTheme = new JazveTheme(modes[selected[0]], previewAccent, ui.theme.dark);
                preview.setBackground(SketchSurface.card(host, previewTheme, 16f, 845));
                previewTitle.setTextColor(previewTheme.ink); previewBody.setTextColor(previewTheme.muted);
                previewButton.setBackground(SketchSurface.ctaPill(host, previewTheme.accent, previewTheme.dark ? 0xfff3ece0 : 0xff2b1810, 14f));
                previewButton.setTextColor(0xfffffaf0);
            };
            // One equal-width cell per mode; modeIndex copies i so each click lambda keeps its own
            // index.
            for (int i = 0; i < 4; i++) {
                int modeIndex = i;
                TextView cell = ui.text(names[i], 12f, true);
                cell.setGravity(Gravity.CENTER); cell.setSingleLine(true); cell.setPadding(ui.dp(6), ui.dp(10), ui.dp(6), ui.dp(10));
                JazveMotion.attachTactilePress(cell, 0.95f, true);
                cell.setOnClickListener(v -> {
                    JazveMotion.hapticTap(v);
                    selected[0] = modeIndex;
                    update.run();
                });
                modeButtons[i] = cell;
                // Width 0 with weight 1 splits the row evenly; -2 is WRAP_CONTENT height.
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1f);
                // Only the first three cells get an end margin, so there is no gap after the last
                // one.
                if (i < 3) cp.setMarginEnd(ui.dp(7));
                modeRow.addView(cell, cp);
            }
            modeCard.addView(modeRow, ui.margin(10));
            root.addView(modeCard, ui.margin(12));
            // Tapping a swatch writes its hex into `input`; the TextWatcher then repaints the screen.
            LinearLayout accentCard = ui.column();
            accentCard.setBackground(SketchSurface.card(host, ui.theme, 16f, 812));
            accentCard.setPadding(ui.dp(14), ui.dp(13), ui.dp(14), ui.dp(14));
            TextView accentTitle = ui.text("رنگ اصلی برنامه", 13.8f, true);
            accentTitle.setTextColor(appearanceTitleInk);
            accentCard.addView(accentTitle);
            // Swatches are laid out four per row; with ten accents, rows start at 0, 4 and 8, and
            // the last row gets two swatches plus two blank spacers.
            int accentChunk = 4;
            for (int rowStart = 0; rowStart < JazveTheme.ACCENTS.length; rowStart += accentChunk) {
                LinearLayout accentRow = ui.row();
                accentRow.setBaselineAligned(false);
                for (int i = 0; i < accentChunk; i++) {
                    int index = rowStart + i;
                    // Blank weighted views keep the last row's swatches the same width as those in
                    // full rows.
                    if (index >= JazveTheme.ACCENTS.length) {
                        LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(0, -1, 1f);
                        if (i > 0) emptyParams.setMarginStart(ui.dp(8));
                        accentRow.addView(new View(host), emptyParams);
                        continue;
                    }
                    int accent = JazveTheme.ACCENTS[index];
                    LinearLayout swatch = ui.column();
                    swatch.setGravity(Gravity.CENTER_HORIZONTAL);
                    FrameLayout swatchBox = new FrameLayout(host);
                    swatchBox.setBackground(ui.bordered(accent, 0x33000000, 1f, 14f));
                    TextView checkmark = ui.text("✓", 15f, true);
                    checkmark.setTextColor(0xffffffff);
                    checkmark.setGravity(Gravity.CENTER);
                    checkmark.setVisibility(View.GONE);
                    FrameLayout.LayoutParams checkParams = new FrameLayout.LayoutParams(-1, -1);
                    swatchBox.addView(checkmark, checkParams);
                    accentSwatches[index] = swatchBox;
                    accentCheckmarks[index] = checkmark;
                    swatch.addView(swatchBox, new LinearLayout.LayoutParams(-1, ui.dp(38)));
                    TextView swatchLabel = ui.text(JazveTheme.ACCENT_NAMES[index], 10f, true);
                    swatchLabel.setTextColor(ui.theme.muted);
                    swatchLabel.setGravity(Gravity.CENTER);
                    swatchLabel.setSingleLine(true);
                    swatch.addView(swatchLabel, ui.margin(4));
                    JazveMotion.attachTactilePress(swatch, 0.94f, true);
                    swatch.setOnClickListener(v -> {
                        JazveMotion.hapticTap(v);
                        // Writes the accent as uppercase six-digit hex, e.g. 0xFFC3491B becomes
                        // "#C3491B"; the text change fires the watcher, which reruns update.
                        input.setText(String.format(Locale.ROOT, "#%06X", accent & 0xFFFFFF));
                    });
                    LinearLayout.LayoutParams swatchParams = new LinearLayout.LayoutParams(0, -1, 1f);
                    if (i > 0) swatchParams.setMarginStart(ui.dp(8));
                    accentRow.addView(swatch, swatchParams);
                }
                accentCard.addView(accentRow, ui.margin(rowStart == 0 ? 10 : 8));
            }
            TextView hexLabel = ui.text("کد رنگ دلخواه (HEX)", 11.4f, true);
            hexLabel.setTextColor(ui.theme.muted);
            accentCard.addView(hexLabel, ui.margin(12));
            input.setTextDirection(View.TEXT_DIRECTION_LTR); input.setSingleLine(true);
            // Set before the watcher is attached, so this does not trigger update; the explicit
            // call below does the first paint.
            input.setText(String.format(Locale.ROOT, "#%06X", ui.theme.accent & 0xFFFFFF));
            accentCard.addView(input, ui.margin(5));
            root.addView(accentCard, ui.margin(12));
            preview.addView(previewTitle); preview.addView(previewBody, ui.margin(4));
            previewButton.setGravity(Gravity.CENTER); previewButton.setMinimumHeight(ui.dp(46));
            preview.addView(previewButton, ui.margin(12));
            root.addView(preview, ui.margin(12));
            // Every keystroke reruns update, so the preview and swatch checkmarks follow what is
            // typed.
            input.addTextChangedListener(new TextWatcher() { @Override public void beforeTextChanged(CharSequence s,int a,int b,int c){} @Override public void onTextChanged(CharSequence s,int a,int b,int c){ update.run(); } @Override public void afterTextChanged(Editable s){} });
            update.run();
            Button save = ui.button("ذخیره و اعمال ظاهر", true, () -> {
                try {
                    // The trimmed text is parsed again at save time; a parse failure skips saving
                    // entirely and only marks the field.
                    String hex = input.getText().toString().trim();
                    int accent = JazveTheme.parseHex(hex);
                    String mode = modes[selected[0]];
                    // The theme is stored locally before any network call, so the later sync
                    // cannot undo or delay it.
                    JazveTheme.save(host, mode, accent);
                    // When signed in, mode and the hex text as typed are sent with PUT; any
                    // failure is ignored, and recreate runs in finally, so the activity reloads
                    // whether or not the sync succeeds.
                    if (client.signedIn()) runNetwork(() -> { try { client.request("PUT", "/v1/me/appearance", new JSONObject().put("mode", mode).put("accent", hex)); } catch (Exception ignored) {} finally { runUi(host::recreate); } });
                    else host.recreate();
                } catch (IllegalArgumentException e) { input.setError("رنگ معتبر وارد کن."); }
            });
            save.setBackground(SketchSurface.ctaPill(host, ui.theme, 15f, 860));
            save.setTextColor(0xfffffaf0);
            root.addView(save, ui.margin(16));
            root.addView(ui.space(28));
        });
    }
    /** Shows a local lesson directly, or fetches a published one first, as a story. */
    private void launchStudyStory(JSONObject item) {
        // A null item does nothing; items with local_id use their embedded _lesson and the
        // student's own name as author.
        if (item == null) return;
        if (item.has("local_id")) {
            JSONObject lesson = item.optJSONObject("_lesson");
            showStoryFromLesson(item.optString("title"), item.optString("course"), StudentProfile.name(host), lesson, () -> host.communityOpenLocal(item.optString("local_id")));
            return;
        }
        // Published items need a non-empty id; the publication is fetched off the UI thread, a
        // missing author object gives an empty author name, and errors become a toast.
        String id = item.optString("id"); if (id.isEmpty()) return;
        runNetwork(() -> { try { JSONObject pub = client.request("GET", "/v1/publications/" + id, null); JSONObject author = pub.optJSONObject("author"); String authorName = author == null ? "" : author.optString("name"); runUi(() -> showStoryFromLesson(pub.optString("title"), pub.optString("course"), authorName, pub, () -> openPublication(id))); } catch (Exception e) { runUi(() -> toast(message(e))); } });
    }
    /**
     * Turns a lesson into story slides and shows them; fullReading is what the viewer's full-read
     * action runs.
     */
    private void showStoryFromLesson(String title, String course, String author, JSONObject lesson, Runnable fullReading) {
        List<String> highlights = JazveStoryCardExporter.extractHighlights(lesson);
        List<JazveStoryViewer.Slide> slides = new ArrayList<>();
        // With no highlights there is one placeholder slide, whose title falls back to a fixed
        // label when title is null or empty.
        if (highlights.isEmpty()) {
            slides.add(new JazveStoryViewer.Slide("مرور سریع", title == null || title.isEmpty() ? "جزوه کلاس" : title, "برای دیدن متن کامل و نمودارهای این جزوه، دکمه «خواندن کامل جزوه» را بزن."));
        } else {
            // Otherwise there is one slide per highlight, numbered from 1 in Persian digits, with
            // the course as fallback title; three highlights give three slides numbered 1 to 3.
            for (int i = 0; i < highlights.size(); i++) slides.add(new JazveStoryViewer.Slide("نکته کلیدی " + JozveshoEngine.persianDigits(i + 1), title == null || title.isEmpty() ? course : title, highlights.get(i)));
        }
        // The share action extracts the highlights again from the same lesson rather than reusing
        // this list.
        JazveStoryViewer.show(host, ui.theme, course, author, slides, fullReading, () -> shareStoryCard(title, course, author, lesson));
    }
    /** Renders the lesson's highlights into a story card image and shares it. */
    void shareStoryCard(String title, String course, String author, JSONObject lesson) {
        // Highlight extraction and PNG rendering run on the worker pool; only the share intent
        // goes back to the UI thread, and any exception shows a fixed failure toast.
        runNetwork(() -> { try { List<String> highlights = JazveStoryCardExporter.extractHighlights(lesson); File card = JazveStoryCardExporter.renderPng(host, ui.theme, title, course, author, highlights); runUi(() -> JazveStoryCardExporter.shareFile(host, card, title)); } catch (Exception e) { runUi(() -> toast("ساخت کارت استوری انجام نشد.")); } });
    }
    /**
     * Option 0 shares a rendered story card, option 1 a plain-text link; local items use their
     * stored lesson, while others are fetched first.
     */
    private void sharePublication(JSONObject item) {
        choice("اشتراک گذاری جزوه", new String[]{"اشتراک کارت گرافیکی استوری (۱۰۸۰×۱۹۲۰)", "اشتراک لینک متنی"}, which -> {
            if (which == 0) {
                if (item.has("local_id")) {
                    shareStoryCard(item.optString("title"), item.optString("course"), StudentProfile.name(host), item.optJSONObject("_lesson"));
                } else runNetwork(() -> {
                    try {
                        JSONObject pub = client.request("GET", "/v1/publications/" + item.optString("id"), null);
                        JSONObject author = pub.optJSONObject("author");
                        // shareStoryCard is called from a worker thread here, and it submits its
                        // own rendering task to the pool.
                        shareStoryCard(pub.optString("title"), pub.optString("course"), author == null ? "" : author.optString("name"), pub);
                    } catch (Exception e) {
                        runUi(() -> toast(message(e)));
                    }
                });
            } else shareText(item.optString("title") + "\n" + client.endpoint() + "/publication/" + item.optString("id"));
        });
    }
    /**
     * Wraps an ACTION_SEND text intent in a chooser so the user picks the target app.
     */
    private void shareText(String text) { host.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "اشتراک گذاری")); }
    /**
     * The value is trimmed, and a blank value never reaches output; the dialog closes either way.
     */
    private void textPrompt(String title, Consumer<String> output) {
        LinearLayout box = ui.column(); box.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(12));
        EditText input = ui.input(title); box.addView(input);
        JazveDialogs.builder(host, ui.theme).setTitle(title).setView(box).setNegativeButton("انصراف", null).setPositiveButton("ثبت", (d,w) -> { String value = input.getText().toString().trim(); if (!value.isEmpty()) output.accept(value); }).show();
    }
    /**
     * Passes the index of the tapped label to output.
     */
    private void choice(String title, String[] labels, IntConsumer output) {
        JazveBottomSheet.showChoices(host, ui.theme, title, labels, output);
    }
    /**
     * action runs only on the positive button; cancel just closes the dialog.
     */
    private void confirm(String message, Runnable action) {
        JazveDialogs.builder(host, ui.theme).setMessage(message).setNegativeButton("انصراف", null).setPositiveButton("تایید", (d,w) -> action.run()).show();
    }
    /**
     * Order matters: the closed flag and counters change first, then dialogs are dismissed, and
     * the worker pool, previews and images are shut down last.
     */
    void close() {
        closed = true;
        closeRealtime();
        revision++;
        homeRevision++;
        for (AlertDialog dialog : activeDialogs) {
            if (dialog != null && dialog.isShowing()) {
                // An IllegalArgumentException from dismiss is ignored so one failing dialog does
                // not stop the rest of the cleanup.
                try { dialog.dismiss(); } catch (IllegalArgumentException ignored) {}
            }
        }
        activeDialogs.clear();
        network.shutdownNow();
        previews.close();
        images.close();
    }
}

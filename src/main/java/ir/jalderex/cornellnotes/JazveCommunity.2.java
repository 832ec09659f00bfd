/*
 * Builds the community screens: a home feed that merges local cards with a paged server feed,
 * like-style toggles on publication cards, preview strips, the class list with search, and the
 * class-creation and invite-join flows. Network work runs inside runNetwork bodies, and every view
 * change is handed to runUi. homeRevision acts as a generation counter, so a reply to an older
 * home load is dropped once a newer load has started. loadHome does nothing until home is set, and
 * loadMoreHome reuses the filter, revision and offset left by the last loadHome.
 */
package ir.jalderex.cornellnotes;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class JazveCommunity {
	private final MainActivity host;
	final JazveSocialClient client;
	private final JazveViews ui;
	private final JazvePreviewEngine previews;
	private final JazveImageLoader images;
	private JazveHome home;
	/**
	 * Bumped by every loadHome; async callbacks compare their captured snapshot against it and
	 * discard themselves on mismatch.
	 */
	private int homeRevision;
	private int homeFilter;
	private int revision;
	/**
	 * Holds "id/action" keys for toggles whose server reply has not arrived yet.
	 */
	private final Set<String> pendingInteractions = new HashSet<>();
	private LinearLayout activeScreen;
	/**
	 * Offset of the next feed page, or null when there is none or a page request is in flight.
	 */
	private Integer nextFeed;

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
		// Each search bumps revision, clears old results and sends the trimmed-free raw query text
		// URL-encoded through enc.
		Runnable search = () -> { revision++; remote.removeAllViews(); String value = query.getText().toString(); load(remote, () -> client.request("GET", "/v1/classrooms?q=" + enc(value), null), item -> {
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

}

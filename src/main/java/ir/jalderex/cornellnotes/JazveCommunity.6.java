/*
 * Builds two community screens: a notifications page with four category tabs and a search page. On
 * the notifications page, a one-element index array records the chosen tab, and a rebuild runnable
 * clears and refills the list for that tab. The list mixes fixed local cards, one card built from
 * the host's first saved note, and, when signed in, server notifications fetched through client.
 * Every card comes from addNotifCard and every date header from addDateRibbon. The search page
 * checks the query and then sends three GET requests whose results all go into one shared column.
 */
package ir.jalderex.cornellnotes;

import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class JazveCommunity {
    private JazveHome home;

    private final MainActivity host;
    final JazveSocialClient client;
    private final JazveViews ui;

    private int revision;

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

}

/*
 * The app's legal texts and the first-run consent. showPrivacyPolicy, showCommunityRules and
 * showCopyrightPolicy each open one scrolling policy dialog. requestConsent shows the privacy
 * summary with an agreement checkbox; accepting runs a ConsentRunnable, which records the
 * accepted text's version and continues with onAccepted. hasConsent tells whether the current
 * version was accepted.
 */
package ir.jalderex.cornellnotes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

final class JazveLegal {
    private JazveLegal() {}

    private static final String PREFS = "jazve-legal";
    /** Bumped whenever the privacy text changes, so a new version asks again. */
    static final String VERSION = "1";

    static final String PRIVACY = "جزوه ها، صوت ها و عکس های تو روی همین دستگاه می مانند. "
            + "برای ساختن جزوه، صوت و تصویرهای هر جلسه فقط برای پردازش به سرویس پردازش فرستاده می شوند و "
            + "پس از پایان کار نگه داشته نمی شوند. بخش جامعه فقط آنچه خودت منتشر می کنی را نشان می دهد، "
            + "و حساب و داده هایت را هر وقت بخواهی پاک می کنی.";
    static final String COMMUNITY_RULES = "فقط محتوای آموزشی منتشر کن که حق انتشارش را داری. "
            + "توهین، تبلیغ، اطلاعات شخصی دیگران و محتوای نادرست عمدی حذف می شوند و حساب ناقض محدود می شود. "
            + "جزوه ای که منتشر می کنی با نام خودت دیده می شود و هر وقت بخواهی آن را پس می گیری.";
    static final String COPYRIGHT = "منابع کتابخانه از ناشران و دانشگاه هایی آمده اند که انتشار آزاد آن ها را اجازه داده اند. "
            + "هر منبع با نام پدیدآورنده و مجوزش نشان داده می شود. اگر صاحب اثری هستی و منبعی بی اجازه آمده، "
            + "با گزارش آن، منبع برداشته می شود.";

    static void showPrivacyPolicy(Context context, JazveTheme theme) {
        show(context, theme, "سیاست حفظ حریم خصوصی", PRIVACY);
    }

    static void showCommunityRules(Context context, JazveTheme theme) {
        show(context, theme, "قوانین انتشار", COMMUNITY_RULES);
    }

    static void showCopyrightPolicy(Context context, JazveTheme theme) {
        show(context, theme, "حق نشر منابع", COPYRIGHT);
    }

    private static void show(Context context, JazveTheme theme, String title, String body) {
        JazveViews ui = new JazveViews(context, theme);
        ScrollView scroll = new ScrollView(context);
        TextView text = ui.text(body, JazveViews.BODY_SP, false);
        text.setPadding(ui.dp(20), ui.dp(8), ui.dp(20), ui.dp(8));
        scroll.addView(text);
        JazveDialogs.builder(context, theme).setTitle(title).setView(scroll)
                .setPositiveButton("بستن", null).show();
    }

    static boolean hasConsent(Context context) {
        return VERSION.equals(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("accepted", ""));
    }

    /** Shows the consent dialog; onAccepted runs once the checkbox is ticked and confirmed. */
    static Dialog requestConsent(Context context, JazveTheme theme, Runnable onAccepted) {
        JazveViews ui = new JazveViews(context, theme);
        LinearLayout column = ui.column();
        column.setPadding(ui.dp(20), ui.dp(8), ui.dp(20), ui.dp(8));
        column.addView(ui.text(PRIVACY, JazveViews.BODY_SP, false));
        CheckBox agree = new CheckBox(context);
        agree.setText("سیاست حفظ حریم خصوصی را خواندم و می پذیرم");
        agree.setTextColor(theme.ink);
        column.addView(agree, ui.margin(12));
        ScrollView scroll = new ScrollView(context);
        scroll.addView(column);
        Dialog[] dialogs = new Dialog[1];
        AlertDialog dialog = JazveDialogs.builder(context, theme).setTitle("پیش از شروع")
                .setView(scroll).setCancelable(false)
                .setPositiveButton("ادامه", null).create();
        dialogs[0] = dialog;
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> new ConsentRunnable(context, agree.isChecked(),
                        VERSION, dialogs, onAccepted).run()));
        dialog.show();
        return dialog;
    }

    static void confirmConsent(Context context, boolean enabled, String text,
                                         Dialog[] dialogs, Runnable runnable) {
        if (!enabled) {
            Toast.makeText(context, "برای ادامه، پذیرش را علامت بزن", Toast.LENGTH_SHORT).show();
            return;
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("accepted", text).apply();
        if (dialogs[0] != null) dialogs[0].dismiss();
        if (runnable != null) runnable.run();
    }
}

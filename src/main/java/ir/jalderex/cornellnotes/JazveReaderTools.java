/*
 * The chrome of the handout reader dialog: a title bar with the reader's actions, a strip for page
 * thumbnails and the WebView that shows the rendered handout. MainActivity builds one per reader,
 * adds its actions, and hands it the lesson and its HTML once the background render is done
 * (HandoutReaderRunnable); show() keeps both so later actions work on what is on screen.
 */
package ir.jalderex.cornellnotes;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

final class JazveReaderTools {
    final LinearLayout root;
    final TextView title;
    final LinearLayout actions;
    final LinearLayout thumbnails;
    final ProgressBar loading;
    final WebView web;
    private final JazveViews ui;
    private JSONObject lesson;
    private String html = "";

    JazveReaderTools(Activity activity, JazveTheme theme, String heading) {
        ui = new JazveViews(activity, theme);
        root = ui.column();
        root.setBackgroundColor(theme.background);
        LinearLayout bar = ui.row();
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(4));
        title = ui.text(heading == null ? "" : heading, JazveViews.LABEL_SP + 2, true);
        bar.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        loading = new ProgressBar(activity);
        bar.addView(loading, new LinearLayout.LayoutParams(ui.dp(28), ui.dp(28)));
        root.addView(bar);
        HorizontalScrollView actionScroll = new HorizontalScrollView(activity);
        actionScroll.setHorizontalScrollBarEnabled(false);
        actions = ui.row();
        actions.setPadding(ui.dp(8), 0, ui.dp(8), ui.dp(4));
        actionScroll.addView(actions);
        root.addView(actionScroll);
        HorizontalScrollView thumbScroll = new HorizontalScrollView(activity);
        thumbnails = ui.row();
        thumbScroll.addView(thumbnails);
        root.addView(thumbScroll);
        web = new WebView(activity);
        root.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    /** Adds one action button to the bar. */
    void addAction(String label, Runnable onTap) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.setMarginEnd(ui.dp(6));
        actions.addView(ui.button(label, false, onTap), params);
    }

    /** Loads the rendered handout; JavaScript runs the KaTeX and Prism bootstrap of the page. */
    void show(JSONObject lesson, String html, String heading) {
        this.lesson = lesson;
        this.html = html == null ? "" : html;
        if (heading != null && !heading.isEmpty()) title.setText(LessonText.display(heading));
        loading.setVisibility(View.GONE);
        LocalDocumentWebView.load(web, this.html, true, new WebViewClient());
    }

    /** Replaces the thumbnail strip with the captured page images (JazvePreviewEngine). */
    void showThumbnails(List<File> pages) {
        thumbnails.removeAllViews();
        for (File page : pages) {
            ImageView image = new ImageView(root.getContext());
            image.setImageBitmap(BitmapFactory.decodeFile(page.getAbsolutePath()));
            image.setAdjustViewBounds(true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ui.dp(72), ui.dp(100));
            params.setMarginEnd(ui.dp(6));
            thumbnails.addView(image, params);
        }
    }

    JSONObject lesson() {
        return lesson;
    }

    String html() {
        return html;
    }
}

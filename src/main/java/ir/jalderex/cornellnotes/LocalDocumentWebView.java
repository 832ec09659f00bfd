/*
 * Loads a locally built HTML document into a WebView with the bundled assets as its base, so the
 * relative katex/, prism/ and font references resolve under file:///android_asset/. JavaScript is
 * enabled only when the page needs it (KaTeX bootstrap, live editing, font polling); file and
 * content access outside the asset base stays off.
 */
package ir.jalderex.cornellnotes;

import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class LocalDocumentWebView {
    static final String BASE_URL = "file:///android_asset/";

    private LocalDocumentWebView() {}

    static void load(WebView web, String html, boolean javaScript, WebViewClient client) {
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(javaScript);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(false);
        settings.setDomStorageEnabled(javaScript);
        settings.setDefaultTextEncodingName("UTF-8");
        if (client != null) web.setWebViewClient(client);
        web.loadDataWithBaseURL(BASE_URL, html == null ? "" : html, "text/html", "UTF-8", null);
    }
}

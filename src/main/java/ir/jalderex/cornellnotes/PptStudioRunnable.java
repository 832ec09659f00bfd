/*
 * Defers the final PPT studio step: run forwards two URIs, a raw List, JSON data, a Boolean, three
 * labels, an int, several booleans, an AlertDialog, and the chosen font style, template and
 * animation to the activity. Unlike PptStudioBooleanConsumer, it captures single resolved choices
 * and plain values rather than shared selection arrays. What the activity receives is therefore
 * fixed when the runnable is built, apart from the mutable List, JSONObject and dialog.
 */
package ir.jalderex.cornellnotes;

import android.app.AlertDialog;
import android.net.Uri;

import java.util.List;

import org.json.JSONObject;

// Runs the PPT studio page callback
final class PptStudioRunnable implements Runnable {
    private final MainActivity activity;
    private final Uri uri;
    /**
     * A raw List, so element types are not checked here.
     */
    private final List list;
    private final JSONObject data;
    /**
     * A boxed Boolean that may be null and is passed on as is, unlike the primitive enabled,
     * checked and checked1.
     */
    private final Boolean flag;
    private final String label1;
    private final String label2;
    private final String label3;
    private final boolean enabled;
    private final Uri uri1;
    private final AlertDialog dialog;
    private final PresentationBuilder.FontStyle style;
    private final PresentationBuilder.Template template;
    private final PresentationBuilder.Animation animation;

    PptStudioRunnable(MainActivity activity, Uri uri, List list, JSONObject data, Boolean flag, String label1, String label2, String label3, int index, boolean enabled, Uri uri1, AlertDialog dialog, PresentationBuilder.FontStyle style, boolean checked, boolean checked1, PresentationBuilder.Template template, PresentationBuilder.Animation animation) {
        this.activity = activity;
        this.uri = uri;
        this.list = list;
        this.data = data;
        this.flag = flag;
        this.label1 = label1;
        this.label2 = label2;
        this.label3 = label3;
        this.index = index;
        this.enabled = enabled;
        this.uri1 = uri1;
        this.dialog = dialog;
        this.style = style;
        this.checked = checked;
        this.checked1 = checked1;
        this.template = template;
        this.animation = animation;
    }

    @Override
    public final void run() {
        // Arguments follow the constructor's order, not the field declaration order. index,
        // checked and checked1 are declared at the end of the class.
        activity._lambda$renderPptStudioPage$378$ir_jalderex_cornellnotes_MainActivity(this.uri, this.list, this.data, this.flag, this.label1, this.label2, this.label3, this.index, this.enabled, this.uri1, this.dialog, this.style, this.checked, this.checked1, this.template, this.animation);
    }

    private final int index;
    private final boolean checked;
    private final boolean checked1;
}

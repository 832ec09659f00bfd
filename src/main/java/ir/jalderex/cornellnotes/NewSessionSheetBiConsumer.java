/*
 * Receives a Uri and a String from whoever calls accept and passes them to the activity, after the
 * captured dialog, Uri array, label array, text view, layout and edit text. The arrays are shared
 * references, so the activity can read them as they are at call time.
 */
package ir.jalderex.cornellnotes;

import android.app.Dialog;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.BiConsumer;

// Lambda bi-consumer for uri callback
final class NewSessionSheetBiConsumer implements BiConsumer {
    private final MainActivity activity;
    private final Dialog dialog;
    private final Uri[] uris;
    private final String[] labels;
    private final TextView view;
    private final LinearLayout layout;
    private final EditText text;

    NewSessionSheetBiConsumer(MainActivity activity, Dialog dialog, Uri[] uris, String[] labels, TextView view, LinearLayout layout, EditText text) {
        this.activity = activity;
        this.dialog = dialog;
        this.uris = uris;
        this.labels = labels;
        this.view = view;
        this.layout = layout;
        this.text = text;
    }

    /**
     * BiConsumer is used raw, so accept takes Objects. The casts require arg1 to be a Uri and arg2
     * a String; any other type throws ClassCastException, while null passes both casts.
     */
    @Override
    public final void accept(Object arg1, Object arg2) {
        activity._lambda$openNewSessionSheet$96$ir_jalderex_cornellnotes_MainActivity(this.dialog, this.uris, this.labels, this.view, this.layout, this.text, (Uri) arg1, (String) arg2);
    }
}

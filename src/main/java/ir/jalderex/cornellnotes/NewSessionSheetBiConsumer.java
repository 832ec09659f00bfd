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
    private final String[] kinds;
    private final TextView status;
    private final LinearLayout chips;
    private final EditText title;

    NewSessionSheetBiConsumer(MainActivity activity, Dialog dialog, Uri[] uris, String[] kinds, TextView status, LinearLayout chips, EditText title) {
        this.activity = activity;
        this.dialog = dialog;
        this.uris = uris;
        this.kinds = kinds;
        this.status = status;
        this.chips = chips;
        this.title = title;
    }

    /**
     * BiConsumer is used raw, so accept takes Objects. The casts require arg1 to be a Uri and arg2
     * a String; any other type throws ClassCastException, while null passes both casts.
     */
    @Override
    public final void accept(Object arg1, Object arg2) {
        activity.addSessionSource(this.dialog, this.uris, this.kinds, this.status, this.chips, this.title, (Uri) arg1, (String) arg2);
    }
}

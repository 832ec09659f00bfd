/*
 * Every row the adapter returns, whether recycled or new, passes through direction. That method
 * sets right-to-left layout, runs JazveBidi.dialogTree over the row, and then forces right gravity
 * and first-strong RTL direction on TextView rows. Dropdown rows also get the app typeface and
 * touch-sized spacing.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/** Array adapter whose rows and dropdown items use right-to-left layout and the app typeface. */
class JazveArrayAdapter<T> extends ArrayAdapter<T> {
    JazveArrayAdapter(Context c, int layout) { super(c, layout); }
    JazveArrayAdapter(Context c, int layout, T[] objects) { super(c, layout, objects); }
    JazveArrayAdapter(Context c, int layout, List<T> objects) { super(c, layout, objects); }

    private View direction(View row) {
        // The TextView settings below run after dialogTree, so they override whatever direction
        // and alignment it chose for the row.
        JazveBidi.rtl(row); JazveBidi.dialogTree(row);
        if (row instanceof TextView) {
            TextView text = (TextView) row;
            text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            text.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            text.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG_RTL);
        }
        return row;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        return direction(super.getView(position, convertView, parent));
    }
    @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View row = direction(super.getDropDownView(position, convertView, parent));
        if (row instanceof TextView) {
            TextView text = (TextView) row;
            text.setTypeface(JazveViews.typeface(getContext(), false));
            text.setTextSize(16);
            // Converts dp to pixels; for example, at density 2.0 the minimum height is 96 px and
            // the side padding is 32 px.
            float scale = getContext().getResources().getDisplayMetrics().density;
            text.setMinimumHeight(Math.round(48 * scale));
            text.setPaddingRelative(Math.round(16 * scale), Math.round(8 * scale),
                    Math.round(16 * scale), Math.round(8 * scale));
        }
        return row;
    }
}

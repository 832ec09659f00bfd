/*
 * Defers a profile editor step: run passes eight edit texts, a label array and a checkbox to the
 * activity. Only widget references are stored, so the activity reads the text and checked state as
 * they are at run time, not at construction.
 */
package ir.jalderex.cornellnotes;

import android.widget.CheckBox;
import android.widget.EditText;

// Runs the profile editor callback
final class ProfileEditorRunnable implements Runnable {
    private final MainActivity activity;
    private final EditText text;
    /**
     * Sits between text and text1 in both the constructor and the call, so it must keep that
     * position.
     */
    private final String[] labels;
    private final EditText text1;
    private final EditText text2;
    private final EditText text3;
    private final EditText text4;
    private final EditText text5;
    private final EditText text6;
    private final EditText text7;
    private final CheckBox checkBox;

    ProfileEditorRunnable(MainActivity activity, EditText text, String[] labels, EditText text1, EditText text2, EditText text3, EditText text4, EditText text5, EditText text6, EditText text7, CheckBox checkBox) {
        this.activity = activity;
        this.text = text;
        this.labels = labels;
        this.text1 = text1;
        this.text2 = text2;
        this.text3 = text3;
        this.text4 = text4;
        this.text5 = text5;
        this.text6 = text6;
        this.text7 = text7;
        this.checkBox = checkBox;
    }

    @Override
    public final void run() {
        activity._lambda$renderProfileEditor$41$ir_jalderex_cornellnotes_MainActivity(this.text, this.labels, this.text1, this.text2, this.text3, this.text4, this.text5, this.text6, this.text7, this.checkBox);
    }
}

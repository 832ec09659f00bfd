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
    private final EditText name;
    /**
     * Sits between name and field in both the constructor and the call, so it must keep that
     * position.
     */
    private final String[] role;
    private final EditText field;
    private final EditText institution;
    private final EditText faculty;
    private final EditText level;
    private final EditText studentId;
    private final EditText term;
    private final EditText bio;
    private final CheckBox autoFill;

    ProfileEditorRunnable(MainActivity activity, EditText name, String[] role, EditText field, EditText institution, EditText faculty, EditText level, EditText studentId, EditText term, EditText bio, CheckBox autoFill) {
        this.activity = activity;
        this.name = name;
        this.role = role;
        this.field = field;
        this.institution = institution;
        this.faculty = faculty;
        this.level = level;
        this.studentId = studentId;
        this.term = term;
        this.bio = bio;
        this.autoFill = autoFill;
    }

    @Override
    public final void run() {
        activity.saveProfileEditor(this.name, this.role, this.field, this.institution, this.faculty, this.level, this.studentId, this.term, this.bio, this.autoFill);
    }
}

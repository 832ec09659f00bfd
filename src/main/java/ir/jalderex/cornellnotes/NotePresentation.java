/*
 * Lists the note layouts, each with a Persian and an English label, and maps a stored constant
 * name back to a layout.
 */
package ir.jalderex.cornellnotes;

enum NotePresentation {
    CORNELL("کرنل", "Cornell"),
    OUTLINE("سلسله مراتبی", "Outline"),
    TABLE("جدولی", "Table"),
    VISUAL("تصویری", "Visual"),
    EXPLANATORY("تشریحی", "Explanatory"),
    EXAM("امتحانی", "Exam review");

    final String persian;
    final String english;

    NotePresentation(String persian, String english) {
        this.persian = persian;
        this.english = english;
    }

    /**
     * Matches the exact, case-sensitive constant name; null or any unknown string falls back to
     * CORNELL.
     */
    static NotePresentation read(String value) {
        for (NotePresentation mode : values()) {
            if (mode.name().equals(value)) return mode;
        }
        return CORNELL;
    }
}

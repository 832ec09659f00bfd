/*
 * Carries a set of PPT studio inputs into a Boolean callback, so that whatever result is later
 * given to accept reaches the activity together with every captured text box, option array and
 * selection array. The constructor only stores references, and accept is a single forwarding call,
 * so all the real work happens in the activity method.
 */
package ir.jalderex.cornellnotes;

import android.widget.EditText;

import java.util.function.Consumer;

import org.json.JSONObject;

// Forwards a boolean result to the PPT studio page callback
final class PptStudioBooleanConsumer implements Consumer<Boolean> {
    private final MainActivity activity;
    private final EditText titleText;
    private final EditText subtitleText;
    private final EditText authorText;
    /**
     * The int and boolean arrays are held by reference, not copied, so writes made to them after
     * construction are visible when accept runs.
     */
    private final int[] sizeIndexes;
    private final int[] colorIndexes;
    private final int[] layoutIndexes;
    private final int[] styleIndexes;
    private final int[] animationIndexes;
    private final boolean[] numberFlags;
    private final boolean[] closingFlags;

    /**
     * The parameter order differs from the field order: templates, styles and animations arrive
     * interleaved with their index arrays. Match arguments by position when adding one. No
     * argument is checked for null.
     */
    PptStudioBooleanConsumer(MainActivity activity, EditText titleText, EditText subtitleText, EditText authorText, int[] sizeIndexes, int[] colorIndexes, int[] layoutIndexes, PresentationBuilder.Template[] templates, int[] templateIndexes, PresentationBuilder.FontStyle[] styles, int[] styleIndexes, PresentationBuilder.Animation[] animations, int[] animationIndexes, boolean[] numberFlags, boolean[] closingFlags, JSONObject lesson) {
        this.activity = activity;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.authorText = authorText;
        this.sizeIndexes = sizeIndexes;
        this.colorIndexes = colorIndexes;
        this.layoutIndexes = layoutIndexes;
        this.templates = templates;
        this.templateIndexes = templateIndexes;
        this.styles = styles;
        this.styleIndexes = styleIndexes;
        this.animations = animations;
        this.animationIndexes = animationIndexes;
        this.numberFlags = numberFlags;
        this.closingFlags = closingFlags;
        this.lesson = lesson;
    }

    @Override
    public final void accept(Boolean arg) {
        // The Boolean is passed boxed, exactly as received, so a null result reaches the activity
        // unchanged. It is appended last, after the captured values.
        activity.startPptStudioBuild(this.titleText, this.subtitleText, this.authorText, this.sizeIndexes, this.colorIndexes, this.layoutIndexes, this.templates, this.templateIndexes, this.styles, this.styleIndexes, this.animations, this.animationIndexes, this.numberFlags, this.closingFlags, this.lesson, arg);
    }

    private final PresentationBuilder.Template[] templates;
    private final int[] templateIndexes;
    private final PresentationBuilder.FontStyle[] styles;
    private final PresentationBuilder.Animation[] animations;
    private final JSONObject lesson;
}

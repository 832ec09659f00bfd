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
    private final Uri firstUnused;
    /**
     * A raw List, so element types are not checked here.
     */
    private final List photos;
    private final JSONObject lesson;
    /**
     * A boxed Boolean that may be null and is passed on as is, unlike the primitive numbers,
     * closing and perSection.
     */
    private final Boolean show;
    private final String title;
    private final String subtitle;
    private final String author;
    private final boolean numbers;
    private final Uri secondUnused;
    private final AlertDialog progress;
    private final PresentationBuilder.FontStyle style;
    private final PresentationBuilder.Template template;
    private final PresentationBuilder.Animation animation;

    PptStudioRunnable(MainActivity activity, Uri firstUnused, List photos, JSONObject lesson, Boolean show, String title, String subtitle, String author, int size, boolean numbers, Uri secondUnused, AlertDialog progress, PresentationBuilder.FontStyle style, boolean closing, boolean perSection, PresentationBuilder.Template template, PresentationBuilder.Animation animation) {
        this.activity = activity;
        this.firstUnused = firstUnused;
        this.photos = photos;
        this.lesson = lesson;
        this.show = show;
        this.title = title;
        this.subtitle = subtitle;
        this.author = author;
        this.size = size;
        this.numbers = numbers;
        this.secondUnused = secondUnused;
        this.progress = progress;
        this.style = style;
        this.closing = closing;
        this.perSection = perSection;
        this.template = template;
        this.animation = animation;
    }

    @Override
    public final void run() {
        // Arguments follow the constructor's order, not the field declaration order. size,
        // closing and perSection are declared at the end of the class.
        activity.writePptStudioDeck(this.firstUnused, this.photos, this.lesson, this.show, this.title, this.subtitle, this.author, this.size, this.numbers, this.secondUnused, this.progress, this.style, this.closing, this.perSection, this.template, this.animation);
    }

    private final int size;
    private final boolean closing;
    private final boolean perSection;
}

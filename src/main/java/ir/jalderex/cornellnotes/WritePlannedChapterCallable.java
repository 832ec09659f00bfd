/*
 * Captures twelve values at construction and, on call(), forwards them in numeric field order to
 * JozveshoEngine.writePlannedChapter, returning its result unchanged so the
 * work can run later as a Callable.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WritePlannedChapterCallable
implements Callable {
    public final Context context;
    public final List keys;
    /**
     * usage and progress are declared early, though they are the last two constructor
     * arguments.
     */
    public final JSONObject usage;
    public final JozveshoEngine.Progress progress;
    public final String base;
    public final SmartModelRouter.Route route;
    public final JSONObject job;
    public final LessonDetails details;
    public final boolean english;
    public final JSONArray slice;
    public final String prompt;
    /**
     * The AtomicLong, JSONObject and JSONArray references are stored, not copied, so the called
     * method and whoever built this object work on the same mutable instances.
     */
    public final AtomicLong tokens;

    public WritePlannedChapterCallable(Context context, List keys, String base, SmartModelRouter.Route route, JSONObject job, LessonDetails details, boolean english, JSONArray slice, String prompt, AtomicLong tokens, JSONObject usage, JozveshoEngine.Progress progress) {
        this.context = context;
        this.keys = keys;
        this.base = base;
        this.route = route;
        this.job = job;
        this.details = details;
        this.english = english;
        this.slice = slice;
        this.prompt = prompt;
        this.tokens = tokens;
        this.usage = usage;
        this.progress = progress;
    }

    @Override
    public final Object call() throws Exception {
        // Two JSONObjects and two Strings share types, so keep positions aligned with the
        // constructor.
        return JozveshoEngine.writePlannedChapter(this.context, this.keys, this.base, this.route, this.job, this.details, this.english, this.slice, this.prompt, this.tokens, this.usage, this.progress);
    }
}

/*
 * Keeps ten values from construction and, when call() runs, forwards them in numeric field order
 * to JozveshoEngine.planWholeLecture and returns its result, letting that
 * step be scheduled as a Callable.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public final class PlanWholeLectureCallable
implements Callable {
    public final Context context;
    public final List keys;
    public final String base;
    /**
     * This slot holds a SmartModelRouter.Mode, where the sibling Callables hold a Route in the
     * same position.
     */
    public final SmartModelRouter.Mode mode;
    public final JSONObject job;
    public final LessonDetails details;
    public final boolean english;
    public final AtomicLong tokens;
    public final JSONObject usage;
    /**
     * The AtomicLong and AtomicReference are held by reference, so results the callee stores in
     * them are visible to the code that created this object.
     */
    public final AtomicReference result;

    public PlanWholeLectureCallable(Context context, List keys, String base, SmartModelRouter.Mode mode, JSONObject job, LessonDetails details, boolean english, AtomicLong tokens, JSONObject usage, AtomicReference result) {
        this.context = context;
        this.keys = keys;
        this.base = base;
        this.mode = mode;
        this.job = job;
        this.details = details;
        this.english = english;
        this.tokens = tokens;
        this.usage = usage;
        this.result = result;
    }

    @Override
    public final Object call() throws Exception {
        // The two JSONObjects share a type, so job and usage must not trade places.
        return JozveshoEngine.planWholeLecture(this.context, this.keys, this.base, this.mode, this.job, this.details, this.english, this.tokens, this.usage, this.result);
    }
}

/*
 * Keeps ten values from construction and, when call() runs, forwards them in numeric field order
 * to JozveshoEngine._lambda$runMultiChapterCognitiveBrain$9 and returns its result, letting that
 * step be scheduled as a Callable.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public final /* synthetic */ class JozveshoEngine$$ExternalSyntheticLambda21
implements Callable {
    public final /* synthetic */ Context f$0;
    public final /* synthetic */ List f$1;
    public final /* synthetic */ String f$2;
    /**
     * This slot holds a SmartModelRouter.Mode, where the sibling Callables hold a Route in the
     * same position.
     */
    public final /* synthetic */ SmartModelRouter.Mode f$3;
    public final /* synthetic */ JSONObject f$4;
    public final /* synthetic */ LessonDetails f$5;
    public final /* synthetic */ boolean f$6;
    public final /* synthetic */ AtomicLong f$7;
    public final /* synthetic */ JSONObject f$8;
    /**
     * The AtomicLong and AtomicReference are held by reference, so results the callee stores in
     * them are visible to the code that created this object.
     */
    public final /* synthetic */ AtomicReference f$9;

    public /* synthetic */ JozveshoEngine$$ExternalSyntheticLambda21(Context context, List list, String string, SmartModelRouter.Mode mode, JSONObject jSONObject, LessonDetails lessonDetails, boolean bl, AtomicLong atomicLong, JSONObject jSONObject2, AtomicReference atomicReference) {
        this.f$0 = context;
        this.f$1 = list;
        this.f$2 = string;
        this.f$3 = mode;
        this.f$4 = jSONObject;
        this.f$5 = lessonDetails;
        this.f$6 = bl;
        this.f$7 = atomicLong;
        this.f$8 = jSONObject2;
        this.f$9 = atomicReference;
    }

    @Override
    public final Object call() throws Exception {
        // The two JSONObjects share a type, so f$4 and f$8 must not trade places.
        return JozveshoEngine._lambda$runMultiChapterCognitiveBrain$9(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9);
    }
}

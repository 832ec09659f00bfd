/*
 * Captures twelve values at construction and, on call(), forwards them in numeric field order to
 * JozveshoEngine._lambda$runMultiChapterCognitiveBrain$8, returning its result unchanged so the
 * work can run later as a Callable.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public final /* synthetic */ class JozveshoEngine$$ExternalSyntheticLambda20
implements Callable {
    public final /* synthetic */ Context f$0;
    public final /* synthetic */ List f$1;
    /**
     * f$10 and f$11 are declared early only because of name sorting; they are the last two
     * constructor arguments.
     */
    public final /* synthetic */ JSONObject f$10;
    public final /* synthetic */ JozveshoEngine.Progress f$11;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ SmartModelRouter.Route f$3;
    public final /* synthetic */ JSONObject f$4;
    public final /* synthetic */ LessonDetails f$5;
    public final /* synthetic */ boolean f$6;
    public final /* synthetic */ JSONArray f$7;
    public final /* synthetic */ String f$8;
    /**
     * The AtomicLong, JSONObject and JSONArray references are stored, not copied, so the called
     * method and whoever built this object work on the same mutable instances.
     */
    public final /* synthetic */ AtomicLong f$9;

    public /* synthetic */ JozveshoEngine$$ExternalSyntheticLambda20(Context context, List list, String string, SmartModelRouter.Route route, JSONObject jSONObject, LessonDetails lessonDetails, boolean bl, JSONArray jSONArray, String string2, AtomicLong atomicLong, JSONObject jSONObject2, JozveshoEngine.Progress progress) {
        this.f$0 = context;
        this.f$1 = list;
        this.f$2 = string;
        this.f$3 = route;
        this.f$4 = jSONObject;
        this.f$5 = lessonDetails;
        this.f$6 = bl;
        this.f$7 = jSONArray;
        this.f$8 = string2;
        this.f$9 = atomicLong;
        this.f$10 = jSONObject2;
        this.f$11 = progress;
    }

    @Override
    public final Object call() throws Exception {
        // Two JSONObjects and two Strings share types, so keep positions aligned with the
        // constructor.
        return JozveshoEngine._lambda$runMultiChapterCognitiveBrain$8(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11);
    }
}

/*
 * Holds twelve values fixed at construction and, when call() runs, hands them to
 * JozveshoEngine._lambda$runMultiChapterCognitiveBrain$7 and returns whatever it returns, so the
 * work can be run later through the Callable interface.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;

import java.util.List;
import java.util.concurrent.Callable;

public final /* synthetic */ class JozveshoEngine$$ExternalSyntheticLambda19
implements Callable {
    public final /* synthetic */ Context f$0;
    public final /* synthetic */ List f$1;
    /**
     * Fields are declared in name order, so f$10 and f$11 follow f$1; the constructor and call()
     * both use numeric order.
     */
    public final /* synthetic */ String f$10;
    public final /* synthetic */ List f$11;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ SmartModelRouter.Route f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ AudioChunker.Chapter f$5;
    public final /* synthetic */ JozveshoEngine.Progress f$6;
    public final /* synthetic */ int f$7;
    public final /* synthetic */ int f$8;
    public final /* synthetic */ String f$9;

    public /* synthetic */ JozveshoEngine$$ExternalSyntheticLambda19(Context context, List list, String string, SmartModelRouter.Route route, String string2, AudioChunker.Chapter chapter, JozveshoEngine.Progress progress, int n, int n2, String string3, String string4, List list2) {
        this.f$0 = context;
        this.f$1 = list;
        this.f$2 = string;
        this.f$3 = route;
        this.f$4 = string2;
        this.f$5 = chapter;
        this.f$6 = progress;
        this.f$7 = n;
        this.f$8 = n2;
        this.f$9 = string3;
        this.f$10 = string4;
        this.f$11 = list2;
    }

    @Override
    public final Object call() throws Exception {
        // Four String fields and two List fields share types, so f$0 to f$11 must stay aligned
        // with the constructor parameters by position, or values would swap without any type
        // error.
        return JozveshoEngine._lambda$runMultiChapterCognitiveBrain$7(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11);
    }
}

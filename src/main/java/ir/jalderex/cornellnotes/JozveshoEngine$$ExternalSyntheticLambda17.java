/*
 * Stores seven values when constructed and, each time call() runs, passes them unchanged to
 * JozveshoEngine._lambda$auditSections$12 and returns its result, so that work can run later
 * through the Callable interface.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;

import java.util.List;
import java.util.concurrent.Callable;

public final /* synthetic */ class JozveshoEngine$$ExternalSyntheticLambda17
implements Callable {
    public final /* synthetic */ Context f$0;
    public final /* synthetic */ List f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ SmartModelRouter.Route f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ List f$5;
    public final /* synthetic */ int f$6;

    public /* synthetic */ JozveshoEngine$$ExternalSyntheticLambda17(Context context, List list, String string, SmartModelRouter.Route route, String string2, List list2, int n) {
        this.f$0 = context;
        this.f$1 = list;
        this.f$2 = string;
        this.f$3 = route;
        this.f$4 = string2;
        this.f$5 = list2;
        this.f$6 = n;
    }

    @Override
    public final Object call() throws Exception {
        // Arguments go in field order f$0 to f$6, the same order as the constructor parameters;
        // the two Strings and the two Lists share a type, so type checking would not catch a
        // swapped pair.
        return JozveshoEngine._lambda$auditSections$12(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}

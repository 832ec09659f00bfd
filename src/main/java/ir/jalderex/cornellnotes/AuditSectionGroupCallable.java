/*
 * Stores seven values when constructed and, each time call() runs, passes them unchanged to
 * JozveshoEngine.auditSectionGroup and returns its result, so that work can run later
 * through the Callable interface.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;

import java.util.List;
import java.util.concurrent.Callable;

public final class AuditSectionGroupCallable
implements Callable {
    public final Context context;
    public final List keys;
    public final String base;
    public final SmartModelRouter.Route route;
    public final String prompt;
    public final List groups;
    public final int index;

    public AuditSectionGroupCallable(Context context, List keys, String base, SmartModelRouter.Route route, String prompt, List groups, int index) {
        this.context = context;
        this.keys = keys;
        this.base = base;
        this.route = route;
        this.prompt = prompt;
        this.groups = groups;
        this.index = index;
    }

    @Override
    public final Object call() throws Exception {
        // Arguments go in field order, context to index, the same order as the constructor
        // parameters; the two Strings and the two Lists share a type, so type checking would not
        // catch a swapped pair.
        return JozveshoEngine.auditSectionGroup(this.context, this.keys, this.base, this.route, this.prompt, this.groups, this.index);
    }
}

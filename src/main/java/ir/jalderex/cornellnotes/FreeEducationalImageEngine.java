/*
 * Holds the application context for free-licence educational image lookups made later during a
 * lecture job, so work on engine threads never keeps a service or activity alive.
 */
package ir.jalderex.cornellnotes;

import android.content.Context;

final class FreeEducationalImageEngine {
    private static volatile Context appContext;

    private FreeEducationalImageEngine() { }

    static void bindContext(Context context) {
        if (context != null) appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }
}

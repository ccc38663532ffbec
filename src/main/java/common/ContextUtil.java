/*
 * Prefers the application context, which lives as long as the process, and falls back to the given
 * context.
 */
package common;

import android.content.Context;

/** Context helpers. */
public final class ContextUtil {
    private ContextUtil() {
    }

    /** The application context, or the context itself when it has none. */
    public static Context resolve(Context context) {
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }
}

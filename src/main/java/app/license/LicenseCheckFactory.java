/*
 * Creates licence validators from an Android context, its package manager and the runtime.
 */
package app.license;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

@Deprecated
public final class LicenseCheckFactory {

    /**
     * Starts as null; every created validator receives this same holder.
     */
    private static final AtomicReference lastResult = new AtomicReference<>(null);

    @Deprecated
    public static LicenseCheck create(Context context) {
        return new LicenseValidator(context, Runtime.getRuntime(), new PackageChecker(context, context.getPackageManager()), lastResult);
    }
}

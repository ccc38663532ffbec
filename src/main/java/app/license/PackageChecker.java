/*
 * Wraps the single PackageManager query that LicenseValidator relies on; an app with a null
 * installer package name counts as not installed from a store.
 */
package app.license;

import android.content.Context;
import android.content.pm.PackageManager;

/** Asks the PackageManager whether a store installed this app. */
@Deprecated
public class PackageChecker {
    private final Context context;
    private final PackageManager packageManager;

    public PackageChecker(Context context, PackageManager packageManager) {
        this.context = context;
        this.packageManager = packageManager;
    }

    /** True when the PackageManager names an installer package for this app. */
    @Deprecated
    public boolean isInstalledFromStore() {
        try {
            return packageManager.getInstallerPackageName(context.getPackageName()) != null;
        } catch (IllegalArgumentException e) {
            // Thrown when the PackageManager does not know the package name, which is treated as
            // not installed from a store.
            return false;
        }
    }
}

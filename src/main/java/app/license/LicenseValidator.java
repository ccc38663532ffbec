/*
 * Decides once whether the install counts as genuine and stores the answer in an AtomicReference
 * supplied by the caller. Every validator that shares that reference returns the same cached
 * answer. The check combines PackageChecker's installer lookup with a search for an su binary
 * through the given Runtime.
 */
package app.license;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicReference;

/** Genuine only when a store installed the app and no su binary is found; the answer is kept in a shared holder. */
@Deprecated
public class LicenseValidator implements LicenseCheck {
    private final Runtime runtime;
    private final PackageChecker packageChecker;
    /**
     * Raw type holding a Boolean once the check has run; null means it has not run yet.
     */
    private final AtomicReference result;

    public LicenseValidator(Context context, Runtime runtime, PackageChecker packageChecker, AtomicReference result) {
        this.runtime = runtime;
        this.packageChecker = packageChecker;
        this.result = result;
    }

    @Deprecated
    @Override
    @SuppressWarnings("unchecked")
    public boolean isValid() {
        if (result.get() == null) {
            // compareAndSet keeps the first answer stored if another thread decided in the
            // meantime, though the checks themselves may run more than once.
            result.compareAndSet(null, packageChecker.isInstalledFromStore() && !hasSu());
        }
        // Read back rather than kept in a local, so the value returned is always the one stored.
        return Boolean.TRUE.equals(result.get());
    }

    /** True when `which su` prints a path; a failure to run it means none was found. */
    private boolean hasSu() {
        try {
            Process process = runtime.exec(new String[] {"which", "su"});
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line = reader.readLine();
                // Only the first line of output counts; empty or blank output means no su was
                // found.
                return line != null && line.trim().length() > 0;
            } finally {
                // destroy runs even when reading fails. An IOException while reading still ends in
                // false through the outer catch.
                process.destroy();
            }
        } catch (IOException e) {
            return false;
        }
    }
}

/*
 * Declares a single yes-or-no check of whether the licence is valid.
 */
package app.license;

@Deprecated
public interface LicenseCheck {
    @Deprecated
    boolean isValid();
}

// Stand-in for the host application's LicensedFeature: a feature that the licence in force may or may not cover.
package io.miraria.app.util;

public interface LicensedFeature {

    // Name and number used in the LicenseRequiredException message.
    String getDisplayName();

    boolean isPlural();

    boolean isSupported();

    boolean recentlySupportedFeatureInPreview();

    default void throwIfUnsupported() throws LicenseRequiredException {
        if (!isSupported()) {
            throw new LicenseRequiredException(this);
        }
    }
}

// Stand-in for the host application's LicenseRequiredException: thrown for a feature that the licence does not cover.
package io.miraria.app.util;

import lombok.Getter;

@Getter
public class LicenseRequiredException extends RuntimeException {

    private final LicensedFeature feature;

    // The message is the licence provider's formatted one.
    public LicenseRequiredException(LicensedFeature feature) {
        super(LicenseProvider.get().formatExceptionMessage(feature.getDisplayName(), feature.isPlural(), feature));
        this.feature = feature;
    }
}

package io.miraria.ext.uacc.feature;

import io.miraria.app.util.LicensedFeature;
import io.miraria.ext.uacc.LicenseManager;
import io.miraria.ext.uacc.LicensePlan;

import lombok.Value;

/**
 * A feature and the plan it needs. It is supported while the licence in force is active, valid
 * and of that plan or a higher one; a COMMUNITY feature is always supported.
 */
@Value
public class ProductFeature implements LicensedFeature {

    String id;
    String displayName;
    boolean plural;
    LicensePlan requiredPlan;
    // Set for a feature that was open to everyone in a preview that has ended.
    boolean previewEnded;

    @Override
    public boolean isSupported() {
        // Community features skip the licence lookup.
        if (requiredPlan == LicensePlan.COMMUNITY) {
            return true;
        }
        var license = LicenseManager.getLicense().getValue();
        // Plans compare by declaration order in LicensePlan, so any higher plan qualifies too.
        return license.isActive() && license.isValid() && license.getPlan().compareTo(requiredPlan) >= 0;
    }

    @Override
    public boolean recentlySupportedFeatureInPreview() {
        // Returned as set at construction. The registry and the OS checker always pass false.
        return previewEnded;
    }
}

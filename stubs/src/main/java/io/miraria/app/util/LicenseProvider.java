// Stand-in for the host application's LicenseProvider: the licence service, loaded from the registered provider.
package io.miraria.app.util;

import io.miraria.app.comp.BaseRegionBuilder;

import java.util.ServiceLoader;

import javafx.beans.value.ObservableValue;

public abstract class LicenseProvider {

    private static LicenseProvider INSTANCE;

    // The first provider listed in META-INF/services/io.miraria.app.util.LicenseProvider.
    public static synchronized LicenseProvider get() {
        if (INSTANCE == null) {
            INSTANCE = ServiceLoader.load(LicenseProvider.class)
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("No LicenseProvider is registered"));
        }
        return INSTANCE;
    }

    public abstract LicensedFeature checkOsName(String systemOsName);

    public abstract void checkOsNameOrThrow(String systemOsName);

    public abstract void showLicenseAlert(LicenseRequiredException ex);

    public abstract void updateDate(String rawDate);

    public abstract void init();

    public abstract LicensedFeature getFeature(String id);

    public abstract String getLicenseId();

    public abstract String formatExceptionMessage(String message, boolean plural, LicensedFeature feature);

    public abstract ObservableValue<String> licenseTitle();

    public abstract boolean hasPaidLicense();

    public abstract boolean shouldReportError();

    public abstract BaseRegionBuilder<?, ?> overviewPage();
}

/*
 * Adapts the app's LicenseProvider hooks to the license state held by LicenseManager, which init
 * must load before the getters that read licenseProperty are used. Methods either read the current
 * license from LicenseManager or delegate to UaccFeatures, OsNameChecker, LicenseDialogs or
 * LicenseOverviewComp. A mapped observable exposes the product name as the license title, and
 * error reporting depends on the license being active and on the last update check result.
 */
package io.miraria.ext.uacc;

import io.miraria.app.comp.Comp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.core.AppProperties;
import io.miraria.app.core.AppVersion;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.update.AppDistributionType;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.app.util.LicensedFeature;
import io.miraria.ext.uacc.feature.UaccFeatures;
import io.miraria.ext.uacc.feature.UaccLicensedFeature;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javafx.beans.value.ObservableValue;

public final class UaccLicenseProvider extends LicenseProvider {

    /**
     * Recomputed whenever licenseProperty changes; yields null while no license is set instead of
     * dereferencing it.
     */
    private final ObservableValue<String> licenseTitleValue = BindingsHelper.map(LicenseManager.licenseProperty(), license -> {
        if (license != null) {
            return license.getProduct().getName();
        } else {
            return null;
        }
    });

    @Override
    public void updateDate(String date) {
        if (date == null) {
            return;
        }

        try {
            // Expects an English day-and-month-name date with a time zone name; Locale.US keeps
            // parsing independent of the default locale.
            var instant = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
                    .parse(date)
                    .toInstant();
            LicenseManager.setUpdateDate(instant);
        } catch (ParseException e) {
            // A parse failure leaves the stored update date unchanged and goes to the error
            // handler instead of propagating.
            ErrorEventFactory.fromThrowable(e).omit().handle();
        }
    }

    @Override
    public String formatExceptionMessage(String featureId, boolean known, LicensedFeature feature) {
        // Precondition: the feature must be a UaccLicensedFeature, otherwise the cast throws
        // ClassCastException.
        var uaccFeature = (UaccLicensedFeature) feature;
        // known picks the plural message key instead of the singular one; both receive the same
        // prefixed product name.
        var msg = featureId + " "
                + (known ? AppI18n.get("areOnlySupported",  "Acme " + uaccFeature.getProduct().getName())
                        : AppI18n.get("isOnlySupported", "Acme " + uaccFeature.getProduct().getName()));
        // Suffixes are appended in order with ". " separators, so a legacy license plus an expired
        // preview feature gives three sentences.
        msg += LicenseManager.licenseProperty().getValue() instanceof LicenseInfo.LegacyLicenseInfo ? ". " + AppI18n.get("legacyLicense") : "";
        msg += feature.recentlySupportedFeatureInPreview() ? ". " + AppI18n.get("previewExpiredLicense") : "";
        return msg;
    }

    @Override
    public String getLicenseId() {
        var product = LicenseManager.licenseProperty().getValue().getProduct();
        // Locale.ROOT keeps the id stable when the default locale has special casing rules.
        return product.getName().toLowerCase(Locale.ROOT);
    }

    @Override
    public ObservableValue<String> licenseTitle() {
        return licenseTitleValue;
    }

    @Override
    public LicensedFeature getFeature(String s) {
        return UaccFeatures.byName(s);
    }

    @Override
    public LicensedFeature checkOsName(String s) {
        return OsNameChecker.check(s);
    }

    @Override
    public void checkOsNameOrThrow(String s) {
        OsNameChecker.checkOrThrow(s);
    }

    @Override
    public void showLicenseAlert(LicenseRequiredException e) {
        LicenseDialogs.showRequired(e);
    }

    @Override
    public void init() {
        LicenseManager.load();
    }

    @Override
    public Comp<?> overviewPage() {
        return new LicenseOverviewComp();
    }

    @Override
    public boolean hasPaidLicense() {
        var license = LicenseManager.licenseProperty().getValue();
        // Assumes a license is loaded; a null value throws here.
        return license.isPaid();
    }

    @Override
    public boolean shouldReportError() {
        var license = LicenseManager.licenseProperty().getValue();
        if (!license.isActive()) {
            return false;
        }

        // Errors are not reported when a newer major version is available
        var updateResult = AppDistributionType.get().getUpdateHandler().getLastUpdateCheckResult().getValue();
        if (updateResult != null && AppProperties.get().getCanonicalVersion().isPresent()) {
            var available = AppVersion.parse(updateResult.getVersion());
            if (available.isPresent()) {
                // Only a higher major blocks reporting: running 12.x with 13.0 available returns
                // false, while 12.5 available keeps reporting on.
                var major = available.get().getMajor() > AppProperties.get().getCanonicalVersion().get().getMajor();
                if (major) {
                    return false;
                }
            }
        }

        // Also reached when there is no check result, no canonical version, or the version string
        // does not parse.
        return true;
    }
}

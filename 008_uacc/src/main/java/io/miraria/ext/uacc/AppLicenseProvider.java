/*
 * Adapts the extension's license handling to the application's LicenseProvider hook. Most methods
 * forward to LicenseManager, OsNameChecker, LicenseAlerts or FeatureRegistry. The rest read the
 * current value of LicenseManager.getLicense() directly. getLicenseId, hasPaidLicense and
 * shouldReportError dereference that value without a null check, so they rely on a license being
 * present, which makes init() the call that has to come first. Server time reaches the license
 * logic through updateDate, and the overview page is an OverviewComp.
 */
package io.miraria.ext.uacc;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.core.AppI18n;
import io.miraria.app.core.AppProperties;
import io.miraria.app.core.AppVersion;
import io.miraria.app.issue.ErrorEventFactory;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.update.AppDistributionType;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.app.util.LicensedFeature;
import io.miraria.ext.uacc.feature.FeatureRegistry;
import io.miraria.ext.uacc.feature.ProductFeature;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javafx.beans.value.ObservableValue;

@SuppressWarnings("unused")
public final class AppLicenseProvider extends LicenseProvider {

    /**
     * Derived from the license observable, so the title follows every license change and is null
     * while no license is set.
     */
    private final ObservableValue<String> title = BindingsHelper.map(LicenseManager.getLicense(), info -> info != null ? info.getPlan().getDisplayName() : null);

    @Override
    public LicensedFeature checkOsName(String systemOsName) {
        return OsNameChecker.checkOsName(systemOsName);
    }

    @Override
    public void checkOsNameOrThrow(String systemOsName) {
        OsNameChecker.checkOsNameOrThrow(systemOsName);
    }

    @Override
    public void showLicenseAlert(LicenseRequiredException ex) {
        LicenseAlerts.showLicenseAlert(ex);
    }

    @Override
    public void updateDate(String rawDate) {
        // A null input is ignored. Input that does not parse is reported as an omitted error
        // event, and the license date is left unchanged.
        if (rawDate == null) {
            return;
        }

        try {
            // The pattern is the HTTP Date header format. Locale.US makes the day and month names
            // parse in English whatever the default locale is.
            var format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            var d = format.parse(rawDate);
            LicenseManager.updateDate(d.toInstant());
        } catch (ParseException e) {
            ErrorEventFactory.fromThrowable(e).omit().handle();
        }
    }

    @Override
    public void init() {
        LicenseManager.init();
    }

    @Override
    public LicensedFeature getFeature(String id) {
        return FeatureRegistry.getFeature(id);
    }

    @Override
    public String getLicenseId() {
        // Lower-cased with Locale.ROOT so the id does not depend on the default locale's casing
        // rules, such as the Turkish dotted and dotless i.
        return LicenseManager.getLicense().getValue().getPlan().getDisplayName().toLowerCase(Locale.ROOT);
    }

    @Override
    public String formatExceptionMessage(String message, boolean plural, LicensedFeature feature) {
        // The cast means any LicensedFeature that is not a ProductFeature throws
        // ClassCastException.
        var prod = (ProductFeature) feature;
        // Joins the message, a space and either the plural or the singular i18n text, filled with
        // the required plan's display name behind a fixed prefix. The legacy note and the preview
        // note are then each appended after ". " when they apply.
        var formatted = message + " " + (plural ? AppI18n.get("areOnlySupported", "AppSuite " + prod.getRequiredPlan().getDisplayName()) : AppI18n.get("isOnlySupported", "AppSuite " + prod.getRequiredPlan().getDisplayName()));
        if (LicenseManager.getLicense().getValue() instanceof LicenseInfo.LegacyLicense) {
            formatted += ". " + AppI18n.get("legacyLicense");
        }
        if (feature.recentlySupportedFeatureInPreview()) {
            formatted += ". " + AppI18n.get("previewExpiredLicense");
        }
        return formatted;
    }

    @Override
    public ObservableValue<String> licenseTitle() {
        return title;
    }

    @Override
    public boolean hasPaidLicense() {
        return LicenseManager.getLicense().getValue().isPaid();
    }

    @Override
    public boolean shouldReportError() {
        var license = LicenseManager.getLicense().getValue();
        if (!license.isErrorReportingEnabled()) {
            return false;
        }

        // Reporting is also turned off when the last update check found a release with a higher
        // major version than the running canonical version. For example, a found major of 3
        // against a running major of 2 returns false. No check result, no canonical version or an
        // unparseable version string all fall through to true.
        var ver = AppDistributionType.get().getUpdateHandler().getLastUpdateCheckResult().getValue();
        if (ver != null
                && AppProperties.get().getCanonicalVersion().isPresent()) {
            var opt = AppVersion.parse(ver.getVersion());
            if (opt.isPresent()) {
                var older = opt.get().getMajor() > AppProperties.get().getCanonicalVersion().get().getMajor();
                if (older) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public BaseRegionBuilder<?, ?> overviewPage() {
        return new OverviewComp();
    }
}

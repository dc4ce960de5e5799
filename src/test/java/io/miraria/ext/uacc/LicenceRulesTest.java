package io.miraria.ext.uacc;

import static org.junit.jupiter.api.Assertions.*;

import io.miraria.app.core.AppI18n;
import io.miraria.app.update.AppDistributionType;
import io.miraria.app.update.UpdateHandler;
import io.miraria.app.util.LicenseProvider;
import io.miraria.ext.uacc.feature.ProductFeature;

import java.time.Instant;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LicenceRulesTest {

    private final LicenseProvider provider = LicenseProvider.get();

    @BeforeEach
    void init() {
        provider.init();
    }

    @AfterEach
    void reset() {
        // The version property and the last update result would otherwise carry over into the next
        // test.
        System.clearProperty("miraria.version");
        AppDistributionType.get().getUpdateHandler().getLastUpdateCheckResult().setValue(null);
    }

    @Test
    void updateDateParsesHttpDates() {
        // The date is in the HTTP (RFC 1123) form and is read as GMT.
        provider.updateDate("Tue, 03 Jun 2025 10:00:00 GMT");
        assertEquals(Instant.parse("2025-06-03T10:00:00Z"), LicenseManager.getUpdateDate());
        // An unparsable or missing date keeps the last one.
        provider.updateDate("yesterday");
        provider.updateDate(null);
        assertEquals(Instant.parse("2025-06-03T10:00:00Z"), LicenseManager.getUpdateDate());
    }

    @Test
    void exceptionMessageSentences() {
        var single = provider.getFeature("libvirt");
        assertEquals("libvirt " + AppI18n.get("isOnlySupported", "AppSuite Professional"),
                provider.formatExceptionMessage("libvirt", false, single));
        var plural = provider.getFeature("dockerContext");
        assertEquals("Docker contexts " + AppI18n.get("areOnlySupported", "AppSuite Professional"),
                provider.formatExceptionMessage("Docker contexts", true, plural));
        // With the last flag set, the preview-expired sentence is added after a period.
        var preview = new ProductFeature("x", "X", false, LicensePlan.PROFESSIONAL, true);
        assertEquals("X " + AppI18n.get("isOnlySupported", "AppSuite Professional") + ". " + AppI18n.get("previewExpiredLicense"),
                provider.formatExceptionMessage("X", false, preview));
    }

    @Test
    void errorsAreNotReportedWhenANewerMajorIsOut() {
        var result = AppDistributionType.get().getUpdateHandler().getLastUpdateCheckResult();
        System.setProperty("miraria.version", "11.2");
        assertTrue(provider.shouldReportError());
        // A newer minor release of the same major still leaves reporting on.
        result.setValue(new UpdateHandler.AvailableRelease("11.9"));
        assertTrue(provider.shouldReportError());
        // Only a newer major version, here 12 against 11, turns reporting off.
        result.setValue(new UpdateHandler.AvailableRelease("12.0"));
        assertFalse(provider.shouldReportError());
        // Without a known running version nothing is compared.
        System.clearProperty("miraria.version");
        assertTrue(provider.shouldReportError());
    }
}

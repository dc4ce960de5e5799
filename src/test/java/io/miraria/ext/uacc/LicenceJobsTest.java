package io.miraria.ext.uacc;

import static org.junit.jupiter.api.Assertions.*;

import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.ext.proc.Host;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// The licence jobs, through the start and the provider registered in META-INF/services.
class LicenceJobsTest {

    /**
     * The provider comes from META-INF/services; freeLicenceIsInForce checks that it is the
     * AppLicenseProvider.
     */
    private final LicenseProvider provider = LicenseProvider.get();

    @BeforeEach
    void init() {
        provider.init();
    }

    @Test
    void freeLicenceIsInForce() {
        // The whole output is compared, so the label padding and the line order must stay as they
        // are.
        assertEquals("title:  Community\nplan:   community\nactive: yes\npaid:   no", Host.run("licence"));
        assertInstanceOf(AppLicenseProvider.class, provider);
        assertNull(LicenseManager.getActiveKey().getValue());
    }

    @Test
    void keyIsRefusedAndLicenceStaysFree() {
        var out = Host.run("licence", "SOME-KEY");
        // A refused key adds one line in front of the usual state lines and leaves the free
        // licence in place.
        assertTrue(out.startsWith("Key refused\ntitle:  Community"), out);
        assertTrue(out.endsWith("paid:   no"), out);
        assertNull(LicenseManager.getActiveKey().getValue());
    }

    @Test
    void emptyKeyIsRefused() {
        assertFalse(LicenseManager.applyKey(""));
        // Both an empty key and a null key are refused without an exception.
        assertFalse(LicenseManager.applyKey(null));
        assertNull(LicenseManager.getActiveKey().getValue());
        assertFalse(provider.hasPaidLicense());
    }

    @Test
    void paidFeatureIsRefused() {
        var feature = provider.getFeature("libvirt");
        assertFalse(feature.isSupported());
        var ex = assertThrows(LicenseRequiredException.class, feature::throwIfUnsupported);
        assertEquals(provider.formatExceptionMessage("libvirt", false, feature), ex.getMessage());
        assertSame(feature, ex.getFeature());
    }

    @Test
    void freeOrUnknownFeaturePasses() {
        // A null id and an unknown id both give a feature that passes.
        assertDoesNotThrow(() -> provider.getFeature(null).throwIfUnsupported());
        assertDoesNotThrow(() -> provider.getFeature("noSuchFeature").throwIfUnsupported());
    }

    @Test
    void osNameCheck() {
        assertDoesNotThrow(() -> provider.checkOsNameOrThrow("Linux"));
        assertDoesNotThrow(() -> provider.checkOsNameOrThrow("Ubuntu 24.04.1 LTS"));
        assertDoesNotThrow(() -> provider.checkOsNameOrThrow("Windows 11 Pro"));
        assertTrue(provider.checkOsName("macOS 15.2").isSupported());
        assertFalse(provider.checkOsName("AIX 7.3").isSupported());
        // The message begins with the OS name exactly as given, followed by a space.
        var ex = assertThrows(LicenseRequiredException.class, () -> provider.checkOsNameOrThrow("SunOS 5.11"));
        assertTrue(ex.getMessage().startsWith("SunOS 5.11 "));
    }
}

package io.miraria.ext.uacc;

import io.miraria.app.util.LicensedFeature;
import io.miraria.ext.uacc.feature.ProductFeature;

import java.util.List;
import java.util.Locale;

/**
 * Checks the name of a remote system against the licence. Proprietary Unix and mainframe systems
 * need the PROFESSIONAL plan; every other system (Linux, macOS, Windows, the BSDs, …) is free.
 */
public final class OsNameChecker {

    /**
     * Matched as substrings of the lower-cased name, so "SunOS 5.11" and "AIX 7.2" both need
     * PROFESSIONAL.
     */
    private static final List<String> PROFESSIONAL_SYSTEMS = List.of("aix", "hp-ux", "solaris", "sunos", "z/os", "os/400", "ibm i");

    private OsNameChecker() {}

    public static LicensedFeature checkOsName(String systemOsName) {
        // ROOT keeps lower-casing the same in every locale. A null name throws.
        var name = systemOsName.toLowerCase(Locale.ROOT);
        var professional = PROFESSIONAL_SYSTEMS.stream().anyMatch(name::contains);
        // The id is always "os", and the display name is the system's own name.
        return new ProductFeature("os", systemOsName, false, professional ? LicensePlan.PROFESSIONAL : LicensePlan.COMMUNITY, false);
    }

    public static void checkOsNameOrThrow(String systemOsName) {
        checkOsName(systemOsName).throwIfUnsupported();
    }
}

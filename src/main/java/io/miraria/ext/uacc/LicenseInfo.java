package io.miraria.ext.uacc;

import lombok.Getter;

/**
 * The licence in force. A validated key gives a plain LicenseInfo of a paid plan; the nested
 * states are the ones the pages tell apart.
 */
@Getter
public sealed class LicenseInfo permits LicenseInfo.LicensedState, LicenseInfo.LegacyLicense {

    private final LicensePlan plan;
    private final boolean paid;
    private final boolean active;
    private final boolean valid;
    private final String licensee;
    private final boolean manageable;

    /**
     * Package-private, so licences are created only in this package.
     */
    LicenseInfo(LicensePlan plan, boolean paid, boolean active, boolean valid, String licensee, boolean manageable) {
        this.plan = plan;
        this.paid = paid;
        this.active = active;
        this.valid = valid;
        this.licensee = licensee;
        this.manageable = manageable;
    }

    public String getDisplayName() {
        return plan.getDisplayName();
    }

    public String getDisplayTitle() {
        return "AppSuite " + getDisplayName();
    }

    public String getStatus() {
        // Inactive unless the licence is both active and valid.
        return active && valid ? "Active" : "Inactive";
    }

    // Errors are reported only while the licence is active.
    public boolean isErrorReportingEnabled() {
        return active;
    }

    /**
     * The licence in force without a paid key: the free community plan. The cards show it as the
     * active community plan with an upgrade offer.
     */
    public static final class LicensedState extends LicenseInfo {

        LicensedState() {
            // Free: not paid, but active and valid, with no licensee and not manageable.
            super(LicensePlan.COMMUNITY, false, true, true, null, false);
        }
    }

    /**
     * A paid licence from an older licensing scheme. Messages about unsupported features point
     * out that it is a legacy licence.
     */
    public static final class LegacyLicense extends LicenseInfo {

        LegacyLicense(LicensePlan plan, String licensee) {
            // Counts as paid, active and valid, but is never manageable.
            super(plan, true, true, true, licensee, false);
        }
    }
}

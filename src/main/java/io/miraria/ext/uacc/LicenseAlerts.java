package io.miraria.ext.uacc;

import io.miraria.app.comp.base.ModalOverlay;
import io.miraria.app.core.window.AppDialog;
import io.miraria.app.util.LicenseRequiredException;

/**
 * Shows a LicenseRequiredException as a modal with the plan cards.
 */
public final class LicenseAlerts {

    private LicenseAlerts() {}

    public static void showLicenseAlert(LicenseRequiredException ex) {
        // The modal is shown under the "licenseRequired" key, with cards built from the exception.
        AppDialog.show(ModalOverlay.of("licenseRequired", new LicenseRequiredComp(ex)));
    }
}

/*
 * Builds the modal content shown for a LicenseRequiredException. The exception message and an
 * upgrade hint sit in a red box above a row of license cards: one card closes the overlay, the
 * other is the upgrade card.
 */
package io.miraria.ext.uacc;

import io.miraria.app.comp.base.LabelComp;
import io.miraria.app.comp.base.ModalOverlayContentComp;
import io.miraria.app.comp.base.VerticalComp;
import io.miraria.app.core.AppFontSizes;
import io.miraria.app.core.AppI18n;
import io.miraria.app.util.LicenseRequiredException;
import io.miraria.ext.uacc.card.CommunityCardComp;
import io.miraria.ext.uacc.card.LicenseCardsComp;
import io.miraria.ext.uacc.card.UpgradeCardComp;

import java.util.List;

import javafx.scene.layout.Region;

final class LicenseRequiredComp extends ModalOverlayContentComp {

    private LicenseRequiredException exception;

    LicenseRequiredComp(LicenseRequiredException exception) {
        this.exception = exception;
    }

    @Override
    protected Region createSimple() {
        // The message and the localized upgrade hint are joined with ". ". Wrapping and a fixed
        // 80px minimum and preferred height give long messages a box of stable size.
        var message =new LabelComp(
                exception.getMessage() + ". "
                        + AppI18n.get("upgradeInfo"));
        message.apply(text -> {
            text.setWrapText(true);
            text.setMinHeight(80);
            text.setPrefHeight(80);
        });

        var errorRaw = message
                .style("message")
                .style("color-box")
                .style("red")
                .apply(AppFontSizes::xl);

        // The community card's action only closes the overlay that hosts this content. The null
        // check covers the case where no overlay is attached.
        var cards = new LicenseCardsComp(new CommunityCardComp("useCommunity", () -> {
            var overlay = getModalOverlay();
            if (overlay != null) {
                overlay.close();
            }
        }), new UpgradeCardComp());

        return new VerticalComp(
                List.of(
                        errorRaw,
                        cards
                )
        ).prefWidth(800).style("license-required").apply(struc -> struc.setSpacing(20)).build();
    }
}

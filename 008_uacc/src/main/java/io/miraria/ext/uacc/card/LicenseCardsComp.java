/*
 * Places the given plan cards side by side in one horizontal row, in argument order, with a spacer
 * at least 10 px wide inserted after the first card.
 */
package io.miraria.ext.uacc.card;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.comp.SimpleRegionBuilder;
import io.miraria.app.comp.base.HorizontalComp;

import java.util.ArrayList;
import java.util.Arrays;

import javafx.scene.layout.Region;

import lombok.EqualsAndHashCode;
import lombok.Value;

@Value
@EqualsAndHashCode(callSuper = true)
public class LicenseCardsComp extends SimpleRegionBuilder {

    LicenseCardComp[] cards;

    public LicenseCardsComp(LicenseCardComp... cards) {
        this.cards = cards;
    }

    @Override
    protected Region createSimple() {
        // The cards are copied into an ArrayList because the list from Arrays.asList is fixed-size
        // and cannot take an insert. Inserting at index 1 needs at least one card. For example,
        // cards A, B and C become A, spacer, B, C.
        var cc = new ArrayList<BaseRegionBuilder<?, ?>>(Arrays.asList(cards));
        // Spacer between the first and second card
        cc.add(1, RegionBuilder.hspacer().minWidth(10));
        var h = new HorizontalComp(cc);
        return h.build();
    }
}

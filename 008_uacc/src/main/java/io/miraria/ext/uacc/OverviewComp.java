/*
 * Lays out the plan overview page. The license cards sit above the status panel, and the column is
 * centered in a padded stack. The community card here gets null and a no-op action, so choosing it
 * does nothing on this page.
 */
package io.miraria.ext.uacc;

import io.miraria.app.comp.SimpleRegionBuilder;
import io.miraria.app.comp.base.StackComp;
import io.miraria.app.comp.base.VerticalComp;
import io.miraria.ext.uacc.card.CommunityCardComp;
import io.miraria.ext.uacc.card.LicenseCardsComp;
import io.miraria.ext.uacc.card.UpgradeCardComp;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.Region;

public final class OverviewComp extends SimpleRegionBuilder {

    @Override
    protected Region createSimple() {
        var status = new LicenseStatusComp();
        var cards = new VerticalComp(List.of(new LicenseCardsComp(new CommunityCardComp(null, () -> {}), new UpgradeCardComp()), status))
                .apply(struc -> struc.setSpacing(15))
                .apply(struc -> {
                    // Children are read by index, so this depends on the list order above: index 0
                    // is the cards and index 1 is the status panel. The status panel's preferred
                    // width tracks the cards' width minus 10px; for example, cards 810px wide give
                    // a status panel 800px wide.
                    var statusRegion = (Region) struc.getChildren().get(1);
                    var cardsRegion = (Region) struc.getChildren().getFirst();
                    statusRegion.prefWidthProperty().bind(cardsRegion.widthProperty().add(-10));
                })
                .apply(struc -> struc.setMaxWidth(Region.USE_PREF_SIZE))
                .apply(struc -> struc.setMaxHeight(Region.USE_PREF_SIZE));
        return new StackComp(List.of(cards))
                .apply(struc -> struc.setAlignment(Pos.CENTER))
                .padding(new Insets(10))
                .style("plan-overview")
                .build();
    }
}

/*
 * Builds the professional plan card, whose title, price text and button visibility all follow the
 * current license from LicenseManager. The constructor derives the title binding and passes the
 * fixed description, four item keys and colour styles to the shared card layout. createPrice and
 * createButton fill the slots that the layout requests.
 */
package io.miraria.ext.uacc.card;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.base.ButtonComp;
import io.miraria.app.comp.base.LabelComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.app.util.Hyperlinks;
import io.miraria.ext.uacc.LicenseInfo;
import io.miraria.ext.uacc.LicenseManager;
import io.miraria.ext.uacc.LicensePlan;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.kordamp.ikonli.javafx.FontIcon;

@Value
@EqualsAndHashCode(callSuper = true)
public class UpgradeCardComp extends LicenseCardComp {

    public UpgradeCardComp() {
        super(
                BindingsHelper.flatMap(
                                LicenseManager.getLicense(),
                                n -> {
                                    // A LicensedState value shows the upgrade title text. Any
                                    // other license shows its own display name as a fixed string,
                                    // which flatMap rebuilds on each license change.
                                    if (n instanceof LicenseInfo.LicensedState) {
                                        return AppI18n.observable("upgradeTitle");
                                    } else {
                                        return new SimpleStringProperty(n.getDisplayName());
                                    }
                                }),
                "upgradeDescription",
                List.of("upgradeItem1", "upgradeItem2", "upgradeItem3", "upgradeItem4"),
                new String[] {"professional", "color-box", "blue"});
    }

    @Override
    protected BaseRegionBuilder<?, ?> createPrice() {
        return new LabelComp(BindingsHelper.flatMap(LicenseManager.getLicense(), n -> {
                            // For example, an inactive license that is not a LicensedState shows
                            // the upgrade text, while an active one shows the active text.
                            if (n instanceof LicenseInfo.LicensedState || !n.isActive()) {
                                return AppI18n.observable("upgrade");
                            } else {
                                return AppI18n.observable("active");
                            }
                        }))
                .style("price");
    }

    @Override
    protected BaseRegionBuilder<?, ?> createButton() {
        // The button opens an external pricing page through Hyperlinks.open. It is hidden only
        // when the license is active, valid and on the PROFESSIONAL plan. The binding lists the
        // license observable as its dependency, so visibility is recomputed on every license
        // change.
        return new ButtonComp(
                        AppI18n.observable("discoverPlans"),
                        new FontIcon("mdi2o-open-in-new"),
                        () -> Hyperlinks.open("https://product.example/pricing"))
                .style("buy")
                .maxWidth(2000)
                .hide(Bindings.createBooleanBinding(() -> {
                    var i = LicenseManager.getLicense().getValue();
                    return i.isActive() && i.isValid() && i.getPlan() == LicensePlan.PROFESSIONAL;
                }, LicenseManager.getLicense()));
    }
}

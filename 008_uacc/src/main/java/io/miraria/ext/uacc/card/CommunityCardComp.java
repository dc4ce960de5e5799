/*
 * Builds the community plan card on top of the shared license card layout. The constructor fixes
 * the title, the description key, five item keys and the colour style classes. The two overrides
 * fill the price and button slots that the base layout asks for while it builds.
 */
package io.miraria.ext.uacc.card;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.base.ButtonComp;
import io.miraria.app.comp.base.LabelComp;
import io.miraria.app.core.AppI18n;
import io.miraria.app.platform.BindingsHelper;
import io.miraria.ext.uacc.LicenseInfo;
import io.miraria.ext.uacc.LicenseManager;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Value;

@Value
@EqualsAndHashCode(callSuper = true)
public class CommunityCardComp extends LicenseCardComp {

    /**
     * Translation key for the button label. When it is null, createButton returns null and the
     * card is built without a button.
     */
    String communitySelectKey;
    Runnable communityListener;

    public CommunityCardComp(String communitySelectKey, Runnable communityListener) {
        super(
                AppI18n.observable("community"),
                "communityDescription",
                List.of(
                        "communityItem1",
                        "communityItem2",
                        "communityItem3",
                        "communityItem4",
                        "communityItem5"
                ),
                new String[] {"community", "color-box", "gray"}
        );
        this.communitySelectKey = communitySelectKey;
        this.communityListener = communityListener;
    }

    @Override
    protected BaseRegionBuilder<?, ?> createPrice() {
        // flatMap keeps the label tied to the license observable, so the text changes whenever the
        // license changes. For example, a LicensedState value shows the active text and any other
        // value shows the free text.
        return new LabelComp(BindingsHelper.flatMap(LicenseManager.getLicense(), n -> {
            if (n instanceof LicenseInfo.LicensedState) {
                return AppI18n.observable("active");
            }
            return AppI18n.observable("free");
        })).style("price");
    }

    @Override
    protected BaseRegionBuilder<?, ?> createButton() {
        if (communitySelectKey == null) {
            return null;
        }

        // A max width of 2000 lifts a Button's default cap at its preferred width, so the button
        // can stretch across the card. communityListener runs on each click.
        return new ButtonComp(AppI18n.observable(communitySelectKey), communityListener)
                .style("buy")
                .maxWidth(2000);
    }
}

/*
 * Lays out one plan card as a fixed-size vertical column: a title, a description, a price, a
 * separator, bulleted items and an optional button at the bottom. createSimple builds the fixed
 * parts from the fields set through the all-args constructor. It calls createPrice and
 * createButton as hooks that subclasses override. The style class names in styleName are added to
 * the column before plan-card.
 */
package io.miraria.ext.uacc.card;

import atlantafx.base.controls.Spacer;

import io.miraria.app.comp.BaseRegionBuilder;
import io.miraria.app.comp.RegionBuilder;
import io.miraria.app.comp.SimpleRegionBuilder;
import io.miraria.app.comp.base.LabelComp;
import io.miraria.app.comp.base.VerticalComp;
import io.miraria.app.core.AppFontSizes;
import io.miraria.app.core.AppI18n;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.layout.Region;
import javafx.scene.shape.Circle;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@AllArgsConstructor
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString
public class LicenseCardComp extends SimpleRegionBuilder {

    /**
     * Title text is held as an observable, so subclasses can pass a binding that tracks the
     * current license.
     */
    protected ObservableValue<String> name;
    protected String descriptionKey;
    /**
     * Translation keys for the bullet list, one row per key, shown in list order.
     */
    protected List<String> itemKeys;
    protected String[] styleName;

    @Override
    protected Region createSimple() {
        var title = new LabelComp(getName()).style("name");
        var price = createPrice();
        var description = new LabelComp(AppI18n.observable(descriptionKey))
                .apply(s -> s.setWrapText(true))
                .style("description");
        var items = new VerticalComp(itemKeys.stream()
                .map(key -> new LabelComp(
                                AppI18n.observable(key)
                        )
                        .apply(l -> {
                            // Each row gets a circle of radius 3 as its graphic, set 11 px from
                            // the text. Wrapping with top-left alignment anchors long text at the
                            // label's top left, and the right padding keeps the text off the card
                            // edge.
                            var dot = new Circle(3);
                            dot.getStyleClass().add("dot");
                            l.setGraphicTextGap(11);
                            l.setGraphic(dot);
                            l.setWrapText(true);
                            l.setAlignment(Pos.TOP_LEFT);
                        })
                        .padding(new Insets(0, 10, 0, 0))
                )
                .collect(Collectors.toList()))
                .apply(s -> s.setSpacing(16))
                .style("items");
        var button = createButton();

        // The list order is the top-to-bottom visual order. The vertical Spacer at the end takes
        // up the leftover height, which pushes the button, when there is one, to the bottom of the
        // card.
        var cc = new ArrayList<>(List.of(
                title,
                RegionBuilder.vspacer(10),
                description,
                RegionBuilder.vspacer(16),
                price,
                RegionBuilder.vspacer(9),
                RegionBuilder.hseparator(),
                RegionBuilder.vspacer(8),
                items,
                RegionBuilder.of(() -> new Spacer(Orientation.VERTICAL))
        ));

        // createButton may return null, and then the column ends with the spacer.
        if (button != null) {
            cc.add(button);
        }

        var v = new VerticalComp(cc);
        Arrays.stream(styleName).forEach(style -> v.style(style));
        v.style("plan-card");
        v.prefWidth(380);
        // Min, pref and max height are all 520, so every card has the same height whatever its
        // item count. Extra content gets no more room.
        v.minHeight(520);
        v.prefHeight(520);
        v.maxHeight(520);
        // Applies the large font size to the whole card, so every label inherits it.
        v.apply(struc -> AppFontSizes.lg(struc));
        return v.build();
    }

    // Subclasses supply the price label; none by default
    protected BaseRegionBuilder<?, ?> createPrice() {
        return null;
    }

    // Subclasses supply the action button; none by default
    protected BaseRegionBuilder<?, ?> createButton() {
        return null;
    }
}

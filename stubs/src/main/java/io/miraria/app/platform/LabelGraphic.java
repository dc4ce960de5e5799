// Stand-in for the host application's LabelGraphic: the icon shown next to a label.
package io.miraria.app.platform;

import lombok.EqualsAndHashCode;
import lombok.Value;

public abstract class LabelGraphic {

    /** An icon by its icon-font name. */
    @Value
    @EqualsAndHashCode(callSuper = false)
    public static class IconGraphic extends LabelGraphic {
        String icon;

        @Override
        public javafx.scene.Node createGraphicNode() {
            return icon != null ? new org.kordamp.ikonli.javafx.FontIcon(icon) : null;
        }
    }

    /** The icon drawn with its icon font; null for none. */
    public abstract javafx.scene.Node createGraphicNode();

    /** No icon. */
    public static LabelGraphic none() {
        return new IconGraphic(null);
    }
}

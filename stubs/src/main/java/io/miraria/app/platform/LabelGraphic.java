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

    /** An image of the given size. */
    @Value
    @EqualsAndHashCode(callSuper = false)
    public static class ImageGraphic extends LabelGraphic {
        String file;
        int size;

        /** The module images are not at hand here: nothing is drawn. */
        @Override
        public javafx.scene.Node createGraphicNode() {
            return null;
        }
    }

    /** No icon. */
    public static LabelGraphic none() {
        return new IconGraphic(null);
    }
}

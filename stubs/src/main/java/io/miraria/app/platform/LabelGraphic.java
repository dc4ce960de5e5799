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
    }

    /** An image of the given size. */
    @Value
    @EqualsAndHashCode(callSuper = false)
    public static class ImageGraphic extends LabelGraphic {
        String file;
        int size;
    }

    /** No icon. */
    public static LabelGraphic none() {
        return new IconGraphic(null);
    }
}

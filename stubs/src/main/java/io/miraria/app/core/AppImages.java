// Stand-in for the host application's AppImages: shared images; DEFAULT_IMAGE is a blank placeholder.
package io.miraria.app.core;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

public final class AppImages {

    public static final Image DEFAULT_IMAGE = new WritableImage(1, 1);

    private AppImages() {}
}

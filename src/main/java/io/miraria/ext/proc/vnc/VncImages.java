package io.miraria.ext.proc.vnc;

import java.awt.image.BufferedImage;

import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;

/**
 * Turns the AWT images that the Vernacular client delivers (screen frames and pointer shapes)
 * into JavaFX images.
 */
public final class VncImages {

    private VncImages() {}

    public static Image toImage(java.awt.Image image) {
        var buffered = toBuffered(image);
        var width = buffered.getWidth();
        var height = buffered.getHeight();
        // A 0 by 0 frame becomes an empty 1 by 1 image, since the image size must be positive.
        var result = new WritableImage(Math.max(1, width), Math.max(1, height));
        if (width > 0 && height > 0) {
            result.getPixelWriter()
                    .setPixels(0, 0, width, height, PixelFormat.getIntArgbInstance(), pixels(buffered), 0, width);
        }
        return result;
    }

    /** The image's pixels as ARGB values, row by row. */
    public static int[] pixels(java.awt.Image image) {
        var buffered = toBuffered(image);
        var width = buffered.getWidth();
        var height = buffered.getHeight();
        // getRGB converts to default ARGB values whatever the image's own type is.
        return buffered.getRGB(0, 0, width, height, null, 0, width);
    }

    /**
     * The image on a transparent canvas at least minWidth by minHeight large, drawn at the top left
     * corner so that a pointer's hotspot keeps its place.
     */
    public static BufferedImage extend(java.awt.Image image, int minWidth, int minHeight) {
        var buffered = toBuffered(image);
        // Never smaller than the image itself, so nothing is cropped. The added area stays
        // transparent.
        var result = new BufferedImage(
                Math.max(minWidth, buffered.getWidth()),
                Math.max(minHeight, buffered.getHeight()),
                BufferedImage.TYPE_INT_ARGB);
        var g = result.createGraphics();
        try {
            g.drawImage(buffered, 0, 0, null);
        } finally {
            // Disposing in finally releases the Graphics even when drawing throws.
            g.dispose();
        }
        return result;
    }

    private static BufferedImage toBuffered(java.awt.Image image) {
        // A BufferedImage is returned as is, not copied, so callers share its pixels.
        if (image instanceof BufferedImage b) {
            return b;
        }
        // getWidth(null) is -1 while the size is not yet known. The canvas is then 1 pixel wide or
        // high.
        var result = new BufferedImage(
                Math.max(1, image.getWidth(null)), Math.max(1, image.getHeight(null)), BufferedImage.TYPE_INT_ARGB);
        var g = result.createGraphics();
        try {
            g.drawImage(image, 0, 0, null);
        } finally {
            g.dispose();
        }
        return result;
    }
}

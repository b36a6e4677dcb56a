// Stand-in for the maker's commons library (ch.schiller.commons.fx.ImageUtils): JavaFX image conversion.
package ch.schiller.commons.fx;

import java.awt.image.BufferedImage;

import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;

public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * Copies the pixels of a JavaFX image into an ARGB image.
     *
     * @param image  the image to copy
     * @param target an image of the same size to fill, or null for a new one
     */
    public static BufferedImage fromFXImage(final Image image, final BufferedImage target) {
        final int width = (int) image.getWidth();
        final int height = (int) image.getHeight();
        final BufferedImage result = target != null && target.getWidth() == width && target.getHeight() == height
                ? target : new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        final PixelReader reader = image.getPixelReader();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                result.setRGB(x, y, reader.getArgb(x, y));
            }
        }
        return result;
    }
}

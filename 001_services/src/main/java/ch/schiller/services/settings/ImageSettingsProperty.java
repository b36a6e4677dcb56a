/*
 * A JavaFX Image setting kept in the store as Base64 text of PNG bytes. convertToString turns the
 * image into a BufferedImage, writes it as PNG and encodes the bytes. convertToObject decodes the
 * text and loads an Image, yielding null on any failure. Preferred width and height are fixed at
 * construction and are only handed out through getters.
 */
package ch.schiller.services.settings;

import ch.schiller.commons.Strings;
import ch.schiller.commons.fx.ImageUtils;
import ch.schiller.settings.model.ESettingLevel;
import ch.schiller.settings.model.ISettingKeyProvider;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javafx.scene.image.Image;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageSettingsProperty extends SettingsPropertyBase<Image> {

    public static final double PREF_SIZE = 0.0d;

    private static final Logger LOG = LoggerFactory.getLogger(ImageSettingsProperty.class);

    private final double prefWidth;
    private final double prefHeight;

    ImageSettingsProperty(
            ESettingLevel level, Class<? extends ISettingKeyProvider> settingProviderClass,
            String settingsKey,
            boolean needsRestart,
            Image defaultValue,
            double prefWidth,
            double prefHeight) {
        super(level, settingProviderClass, settingsKey, needsRestart, defaultValue);
        this.prefWidth = prefWidth;
        this.prefHeight = prefHeight;
    }

    @Override
    public Image convertToObject(String propertyValue) {
        if (Strings.isBlank(propertyValue)) {
            return null;
        }
        try {
            // Invalid Base64 throws IllegalArgumentException here, and the catch below turns that
            // into null with a debug log.
            var decodeBase64 = Base64.getDecoder().decode(propertyValue);
            var inputStream = new ByteArrayInputStream(decodeBase64);
            // Image keeps a loading error instead of throwing it; such an image reads as null too.
            var image = new Image(inputStream);
            return image.isError() ? null : image;
        } catch (Exception ex) {
            LOG.debug("Error parsing image", ex);
            return null;
        }
    }

    @Override
    public String convertToString(Image objectValue) {
        if (objectValue == null) {
            return null;
        }
        try (var outputStream = new ByteArrayOutputStream()) {
            // Every stored image is re-encoded as PNG, whatever format it was first loaded from.
            BufferedImage bufferedImage = ImageUtils.fromFXImage(objectValue, null);
            ImageIO.write(bufferedImage, "png", outputStream);
            return Base64.getEncoder().encodeToString(outputStream.toByteArray());
        } catch (IOException ex) {
            LOG.error("Failed to convert image to string.", ex);
            // An encoding failure comes back as null, the same result as having no image.
            return null;
        }
    }

    /**
     * Encodes the current value, which is the default when the store holds none.
     */
    public String getAsXMLString() {
        return convertToString(get());
    }

    public double getPrefWidth() {
        return prefWidth;
    }

    public double getPrefHeight() {
        return prefHeight;
    }
}

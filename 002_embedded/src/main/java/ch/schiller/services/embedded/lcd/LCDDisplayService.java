package ch.schiller.services.embedded.lcd;

import ch.schiller.services.embedded.FileValueReader;
import ch.schiller.services.embedded.IntegerWriter;

import java.io.IOException;
import java.nio.file.Path;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service to controlling the LCD brightness.
 *
 */
public final class LCDDisplayService {
    private static final Logger LOG = LoggerFactory.getLogger(LCDDisplayService.class);


    private final int minValue;
    private final int stepSize;

    // File handles for reading and writing brightness to the system
    private final FileValueReader<Integer> brightnessReader;
    private final FileValueReader<Integer> maxBrightnessReader;
    private final IntegerWriter brightnessWriter;

    private final IntegerProperty brightness = new SimpleIntegerProperty();
    private final IntegerProperty maxBrightness = new SimpleIntegerProperty();


    /**
     * Create an instance of the LCD Display Service. The display brightness is controlled by writing an integer value
     * into a file. This file and the file containing the maximum brightness value must be provided as parameters.
     *
     * @param minValue   Minimum allowed brightness.
     * @param stepSize   Step size when in- or decreasing the brightness.
     * @param backlightBrightnessPath     Path of the file that contains the current brightness setting.
     * @param backlightMaxBrightnessPath  Path of the file that contains the maximum brightness value.
     */
    public LCDDisplayService(int minValue, int stepSize, Path backlightBrightnessPath, Path backlightMaxBrightnessPath) {
        this.minValue = minValue;
        this.stepSize = stepSize;

        brightnessReader = FileValueReader.newIntegerReader(backlightBrightnessPath);
        maxBrightnessReader = FileValueReader.newIntegerReader(backlightMaxBrightnessPath);
        brightnessWriter = new IntegerWriter(backlightBrightnessPath);

        // Both properties start at 0 if a read fails, and on failure they keep their last value.
        // With a max of 0, canIncrease stays false.
        updateBrightness();
        updateMaxBrightness();
    }

    /**
     * Each call builds a new binding, so callers should keep the returned instance instead of
     * calling this again.
     */
    public BooleanBinding canIncreaseProperty() {
        return brightness.lessThan(maxBrightness);
    }

    public BooleanBinding canDecreaseProperty() {
        return brightness.greaterThan(minValue);
    }

    public ReadOnlyIntegerProperty brightnessProperty() {
        return brightness;
    }

    public ReadOnlyIntegerProperty maxBrightnessProperty() {
        return maxBrightness;
    }

    public void increaseBrightness() {
        if (canIncreaseProperty().get()) {
            // The step is clamped to the maximum. For example, with max 100, current 95 and step
            // 10, the value written is 100, not 105.
            int value = Math.min(maxBrightness.get(), brightness.get() + stepSize);
            brightnessWriter.writeInt(value);
        }
        // The properties are always refreshed from the files after a write, so they show what the
        // system actually applied. They are refreshed even when no write happened.
        updateBrightness();
        updateMaxBrightness();
    }

    public void decreaseBrightness() {
        if (canDecreaseProperty().get()) {
            // The step is clamped to minValue. For example, with min 10, current 15 and step 10,
            // the value written is 10.
            int value = Math.max(minValue, brightness.get() - stepSize);
            brightnessWriter.writeInt(value);
        }
        updateBrightness();
        updateMaxBrightness();
    }


    private void updateBrightness() {
        try {
            brightness.set(brightnessReader.readValue());
        } catch (IOException e) {
            LOG.error("Error reading brightness value", e);
        }
    }

    private void updateMaxBrightness() {
        try {
            maxBrightness.set(maxBrightnessReader.readValue());
        } catch (IOException e) {
            LOG.error("Error reading brightness value", e);
        }
    }
}

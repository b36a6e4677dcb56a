/*
 * Dims the display during power-save by writing a brightness value as ASCII decimal text into a
 * control file. The low value is written on enter and the high value on recover. Write failures
 * are only logged, so the active flag follows the calls whether or not the brightness actually
 * changed.
 */
package ch.schiller.services.power;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BacklightBrightnessStateTask implements IPowersaveStateTask {

    private static final Logger LOG = LoggerFactory.getLogger(BacklightBrightnessStateTask.class);
    private final Path backlightBrightnessControl;
    private final int lowSetting;
    private final int highSetting;
    private boolean active;

    /**
     * The path and both values are stored unchecked. A value of 255, for instance, is written as
     * the three bytes of the text 255.
     */
    public BacklightBrightnessStateTask(Path backlightBrightnessControl, int lowSetting, int highSetting) {
        this.backlightBrightnessControl = backlightBrightnessControl;
        this.lowSetting = lowSetting;
        this.highSetting = highSetting;
    }

    @Override
    public void enter() {
        LOG.debug("Enter backlight brightness state");
        try {
            // WRITE without CREATE fails if the file is missing; the state still becomes active
            // then. TRUNCATE_EXISTING leaves just the new value in the file.
            Files.write(backlightBrightnessControl, String.valueOf(lowSetting).getBytes(StandardCharsets.US_ASCII), StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException ex) {
            LOG.error("Error while setting backlight to low", ex);
        }
        active = true;
    }

    @Override
    public void recover() {
        LOG.debug("Recover backlight brightness state");
        try {
            // Uses the same open options as enter, so a missing control file also fails here, and
            // the state still becomes inactive.
            Files.write(backlightBrightnessControl, String.valueOf(highSetting).getBytes(StandardCharsets.US_ASCII), StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException ex) {
            LOG.error("Error while setting backlight to high", ex);
        }
        active = false;
    }

    @Override
    public boolean isActive() {
        return active;
    }
}

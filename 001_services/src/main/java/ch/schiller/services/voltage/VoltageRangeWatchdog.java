package ch.schiller.services.voltage;

import java.time.Duration;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;

/**
 * This class can be used to always check, if an observed voltage value is in range.
 * The timer only elapses if the value has been stable and has been inside the specified range all the time.
 * <p>
 * This is not implemented with a thread but with a {@link Timeline}.
 * This means that the timeout logic is executed on the JavaFX application thread.
 */
public final class VoltageRangeWatchdog {

    private final double rangeMinimum;
    private final double rangeMaximum;

    private final BooleanProperty voltageInRangeProperty = new SimpleBooleanProperty();

    private final Timeline inRangeDelay;

    private final DoubleProperty voltageProperty = new SimpleDoubleProperty();

    /**
     * Creates a new voltage range watchdog.
     *
     * @param rangeMinimum minimum voltage in range in V.
     * @param rangeMaximum maximum voltage in range in V.
     * @param timeout time inside the range for which the value must be stable before setting {@link #voltageInRangeProperty} to true.
     */
    public VoltageRangeWatchdog(double rangeMinimum, double rangeMaximum, Duration timeout) {
        this.rangeMinimum = rangeMinimum;
        this.rangeMaximum = rangeMaximum;
        // Plays once, because the cycle count defaults to 1, and sets in-range to true only when
        // the full timeout has passed without interruption.
        this.inRangeDelay = new Timeline(new KeyFrame(javafx.util.Duration.millis(timeout.toMillis()), event -> rangeTimeoutReached()));

        // observe value changes
        voltageProperty.addListener((Observable o) -> checkVoltage());
    }

    public DoubleProperty voltageProperty() {
        return voltageProperty;
    }

    public BooleanProperty voltageInRangeProperty() {
        return voltageInRangeProperty;
    }

    /**
     * Behaves as a debounce. While the value stays in range, an already running timer is not
     * restarted, so the delay counts from the first in-range value. Any value out of range resets
     * both the timer and the state right away.
     */
    private void checkVoltage() {
        if (isInRange(voltageProperty.get())) {
            // if not already running, start timer
            if (inRangeDelay.statusProperty().get() != Animation.Status.RUNNING) {
                // A timer that has already finished is in STOPPED status, so a later in-range
                // change starts it again and sets true once more. Setting a property to the value
                // it already has fires no change event.
                inRangeDelay.playFromStart();
            }
        } else {
            // stop timer
            if (inRangeDelay.statusProperty().get() != Animation.Status.STOPPED) {
                inRangeDelay.stop();
            }
            // set state to false
            if (voltageInRangeProperty.get()) {
                voltageInRangeProperty.set(false);
            }
        }
    }

    private boolean isInRange(double value) {
        // Both limits are inclusive. NaN is never in range.
        return value >= rangeMinimum && value <= rangeMaximum;
    }

    private void rangeTimeoutReached() {
        voltageInRangeProperty.set(true);
    }

}

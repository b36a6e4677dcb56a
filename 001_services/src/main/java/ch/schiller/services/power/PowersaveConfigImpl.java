/*
 * Power-save config backed by writable integer properties that hold the two periods in seconds,
 * plus a disabled flag that disable and enable toggle.
 */
package ch.schiller.services.power;

import java.time.Duration;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;

public class PowersaveConfigImpl implements IPowersaveConfig {

    private final IntegerProperty shortPowersavePeriod = new SimpleIntegerProperty();
    private final IntegerProperty longPowersavePeriod = new SimpleIntegerProperty();
    private final BooleanProperty disabled = new SimpleBooleanProperty();

    /**
     * The property is writable so callers can set or bind the period directly. Its value is
     * interpreted as whole seconds.
     */
    public IntegerProperty shortPowersavePeriodProperty() {
        return shortPowersavePeriod;
    }

    public IntegerProperty longPowersavePeriodProperty() {
        return longPowersavePeriod;
    }
    
    @Override
    public Duration getShortPowersavePeriod() {
        // The duration is built from the property each time this is called. For example, 300 gives
        // five minutes, and 0 gives a zero duration, which PowersaveListener treats as never
        // entering that level.
        return Duration.ofSeconds(shortPowersavePeriod.get());
    }
    
    @Override
    public Duration getLongPowersavePeriod() {
        return Duration.ofSeconds(longPowersavePeriod.get());
    }
    
    @Override
    public void disable() {
        // Only the flag changes here. PowersaveListener picks it up on its next one-second tick.
        disabled.set(true);
    }
    
    @Override
    public void enable() {
        disabled.set(false);
    }
    
    @Override
    public ReadOnlyBooleanProperty disabledProperty() {
        return disabled;
    }
    
    
    
    
    
}

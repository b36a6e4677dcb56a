/*
 * Power-save settings: two inactivity periods and an observable disabled switch.
 */
package ch.schiller.services.power;

import java.time.Duration;

import javafx.beans.property.ReadOnlyBooleanProperty;

public interface IPowersaveConfig {

    Duration getShortPowersavePeriod();

    Duration getLongPowersavePeriod();

    void disable();

    void enable();

    ReadOnlyBooleanProperty disabledProperty();
}

package ch.schiller.services.spi.battery;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyObjectProperty;

/**
 * Battery information for battery powered devices.
 *
 */
public interface IBatteryStateService {
    /**
     * Returns an integer property with the current battery capacity.
     *
     * @return {@link ReadOnlyIntegerProperty}
     */
    ReadOnlyIntegerProperty capacityProperty();

    /**
     * Returns a observable of the current battery state.
     *
     * @return {@link ReadOnlyObjectProperty} with {@link EBatteryState}
     */
    ReadOnlyObjectProperty<EBatteryState> batteryStateProperty();

    /**
     * Returns a property that is {@code true} if printing is allowed.
     *
     * @return {@code true} if printing is allowed
     */
    ReadOnlyBooleanProperty printingAllowedProperty();

    /**
     * Returns a property that is {@code true} if the battery is empty.
     *
     * @return {@code true} if the battery is empty
     */
    ReadOnlyBooleanProperty batteryEmptyProperty();

}

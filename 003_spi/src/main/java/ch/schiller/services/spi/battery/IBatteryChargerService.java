package ch.schiller.services.spi.battery;

/**
 * Battery charger service.
 * <p>
 * Implementations provide battery control functions as enabling/disabling
 * charge and resetting the charger.
 *
 */
public interface IBatteryChargerService {

    /**
     * Sets the maximum charging current in mA.
     *
     * @param current as mA
     * @return {@code false} if given value is not supported or the action failed
     */
    boolean setChargingCurrent(int current);

    /**
     * Enables or disables the battery charging.
     *
     * @param enable {@code true} for enabling battery charging
     * @return {@code false} if the action failed
     */
    boolean enableCharge(boolean enable);

    /**
     * Resets the charger.
     *
     * @return {@code false} if the action failed
     */
    boolean reset();
}

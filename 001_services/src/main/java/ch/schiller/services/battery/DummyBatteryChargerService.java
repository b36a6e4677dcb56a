/*
 * Implements the battery charger interface without touching any hardware: every command is ignored
 * and reported as successful.
 */
package ch.schiller.services.battery;

import ch.schiller.services.spi.battery.IBatteryChargerService;

public class DummyBatteryChargerService implements IBatteryChargerService {

    @Override
    public boolean enableCharge(boolean value) {
        return true;
    }

    @Override
    public boolean reset() {
        return true;
    }

    @Override
    public boolean setChargingCurrent(int mA) {
        return true;
    }

}

/*
 * Controls a battery charge controller by running the i2cset tool once per request and waiting for
 * it to finish. Every method writes a word-mode value (the trailing "w") to chip address 0x09 on
 * I2C bus 2. The -f and -y flags force access and skip the interactive prompt. Each method returns
 * false only when the process call throws IOException.
 */
package ch.schiller.services.embedded.smartbattery;

import ch.schiller.commons.platform.ProcessUtils;
import ch.schiller.services.spi.battery.IBatteryChargerService;

import java.io.IOException;
import java.nio.file.Paths;

import org.slf4j.LoggerFactory;

public class BatteryChargerService implements IBatteryChargerService {

    private static final String BATTERY_CHARGER_COMMAND = "/usr/sbin/i2cset";

    @Override
    public boolean enableCharge(boolean chargeEnabled) {
        LoggerFactory.getLogger(BatteryChargerService.class).info("{} battery charging", chargeEnabled ? "Enabling" : "Disabling");
        
        try {
            // Register 0x12 gets the inverted flag: true writes "0" and false writes "1".
            ProcessUtils.forkAndWait(Paths.get(BATTERY_CHARGER_COMMAND), "-f", "-y", "2", "0x09", "0x12", 
                                     chargeEnabled ? "0" : "1", "w");
            return true;
        } catch (IOException ex) {
            LoggerFactory.getLogger(BatteryChargerService.class).error("Error while setting charge flag", ex);
            return false;
        }
    }

    @Override
    public boolean reset() {
        LoggerFactory.getLogger(BatteryChargerService.class).info("Resetting battery charge controller");

        try {
            // Reset writes 4 to the same 0x12 register that enableCharge writes its flag to.
            ProcessUtils.forkAndWait(Paths.get(BATTERY_CHARGER_COMMAND), "-f", "-y", "2", "0x09", "0x12", "4", "w");
            return true;
        } catch (IOException ex) {
            LoggerFactory.getLogger(BatteryChargerService.class).error("Error while resetting charge controller", ex);
            return false;
        }
    }

    @Override
    public boolean setChargingCurrent(int current) {
        LoggerFactory.getLogger(BatteryChargerService.class).info("Setting battery charge current to {} mA", current);

        try {
            // The current goes as a decimal string to register 0x14 with no range check, e.g. 1500
            // becomes "1500". The log line reports the value as mA.
            ProcessUtils.forkAndWait(Paths.get(BATTERY_CHARGER_COMMAND), "-f", "-y", "2", "0x09", "0x14", String.valueOf(current), "w");
            return true;
        } catch (IOException ex) {
            LoggerFactory.getLogger(BatteryChargerService.class).error("Error changing charging current", ex);
            return false;
        }
    }
    
}

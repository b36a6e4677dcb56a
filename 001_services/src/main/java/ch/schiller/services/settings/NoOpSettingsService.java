/*
 * A settings service that keeps nothing. Each store call discards its map, and each load returns a
 * fresh, empty SettingsMap.
 */
package ch.schiller.services.settings;

import ch.schiller.persistence.spi.ISettingsService;
import ch.schiller.settings.model.SettingsMap;

public class NoOpSettingsService implements ISettingsService {

    NoOpSettingsService() {
        // Package private constructor
    }

    @Override
    public void storeGlobalSettings(SettingsMap settings) {
        // Intentionally empty
    }

    @Override
    public void storeDeviceSettings(SettingsMap settings, String hostName) {
        // Intentionally empty
    }

    @Override
    public void storeUserSettings(SettingsMap settings, String userName) {
        // Intentionally empty
    }

    @Override
    public SettingsMap loadGlobalSettings() {
        // A new map is built on every call, so a caller that fills it affects no later load.
        return new SettingsMap();
    }

    @Override
    public SettingsMap loadDeviceSettings(String hostName) {
        return new SettingsMap();
    }

    @Override
    public SettingsMap loadUserSettings(String userName) {
        return new SettingsMap();
    }
}

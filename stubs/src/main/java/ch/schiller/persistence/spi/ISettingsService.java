// Stand-in for the maker's persistence SPI (ch.schiller.persistence.spi.ISettingsService): stores and loads the settings levels.
package ch.schiller.persistence.spi;

import ch.schiller.settings.model.SettingsMap;

public interface ISettingsService {

    void storeGlobalSettings(SettingsMap settings);

    void storeDeviceSettings(SettingsMap settings, String hostName);

    void storeUserSettings(SettingsMap settings, String userName);

    SettingsMap loadGlobalSettings();

    SettingsMap loadDeviceSettings(String hostName);

    SettingsMap loadUserSettings(String userName);
}

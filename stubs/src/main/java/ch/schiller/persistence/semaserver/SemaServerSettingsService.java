// Stand-in for the maker's persistence library (ch.schiller.persistence.semaserver.SemaServerSettingsService): the
// settings levels kept on the data server (global, per device host name, per user).
package ch.schiller.persistence.semaserver;

import ch.schiller.persistence.spi.ISettingsService;
import ch.schiller.settings.model.ESettingLevel;
import ch.schiller.settings.model.SettingsMap;

/** Each call fails with a PersistenceException when the server cannot be reached. */
public class SemaServerSettingsService implements ISettingsService {

    @Override
    public void storeGlobalSettings(final SettingsMap settings) {
        SemaServerCall.call(Object.class, "settings/store", ESettingLevel.GLOBAL, null, settings);
    }

    @Override
    public void storeDeviceSettings(final SettingsMap settings, final String hostName) {
        SemaServerCall.call(Object.class, "settings/store", ESettingLevel.DEVICE, hostName, settings);
    }

    @Override
    public void storeUserSettings(final SettingsMap settings, final String userName) {
        SemaServerCall.call(Object.class, "settings/store", ESettingLevel.USER, userName, settings);
    }

    @Override
    public SettingsMap loadGlobalSettings() {
        return SemaServerCall.call(SettingsMap.class, "settings/load", ESettingLevel.GLOBAL, null);
    }

    @Override
    public SettingsMap loadDeviceSettings(final String hostName) {
        return SemaServerCall.call(SettingsMap.class, "settings/load", ESettingLevel.DEVICE, hostName);
    }

    @Override
    public SettingsMap loadUserSettings(final String userName) {
        return SemaServerCall.call(SettingsMap.class, "settings/load", ESettingLevel.USER, userName);
    }
}

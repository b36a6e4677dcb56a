/*
 * An Inet4Address setting stored as its textual address.
 */
package ch.schiller.services.settings;

import ch.schiller.commons.Strings;
import ch.schiller.settings.model.ESettingLevel;
import ch.schiller.settings.model.ISettingKeyProvider;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public final class IPv4AddressSettingsProperty extends SettingsPropertyBase<Inet4Address> {

    IPv4AddressSettingsProperty(
            ESettingLevel level,
            Class<? extends ISettingKeyProvider> settingProviderClass,
            String settingsKey,
            boolean needsRestart,
            Inet4Address defaultValue) {
        super(level, settingProviderClass, settingsKey, needsRestart, defaultValue);
    }

    @Override
    public Inet4Address convertToObject(String propertyValue) {
        // Empty text, names that cannot be resolved and values that resolve to IPv6 all read as
        // null; for example, "::1" yields null. getByName also accepts host names, so a stored
        // name may trigger a lookup.
        if (Strings.isEmpty(propertyValue)) {
            return null;
        }
        try {
            final InetAddress address = Inet4Address.getByName(propertyValue);
            return address instanceof Inet4Address ? (Inet4Address)address : null;
        } catch (UnknownHostException ex) {
            return null;
        }
    }

    @Override
    public String convertToString(Inet4Address objectValue) {
        if (objectValue == null) {
            return null;
        }
        // getHostAddress gives the literal address, so a value that came from a host name is saved
        // as numbers, not as the name.
        return objectValue.getHostAddress();
    }
}

// Stand-in for the maker's settings library (ch.schiller.settings.model.SettingsMap): the stored texts of one settings level
// by key, with the version of the last store.
package ch.schiller.settings.model;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class SettingsMap {

    private final Map<ISettingKey<Object>, String> settings = new LinkedHashMap<>();
    private long version;

    public String getSetting(final ISettingKey<?> settingKey) {
        return settings.get(settingKey);
    }

    @SuppressWarnings("unchecked")
    public void setSetting(final ISettingKey<?> settingKey, final String value) {
        settings.put((ISettingKey<Object>) settingKey, value);
    }

    public void removeSetting(final ISettingKey<?> settingKey) {
        settings.remove(settingKey);
    }

    public Set<ISettingKey<Object>> getSettingKeys() {
        return new LinkedHashSet<>(settings.keySet());
    }

    public void setVersion(final long version) {
        this.version = version;
    }
}

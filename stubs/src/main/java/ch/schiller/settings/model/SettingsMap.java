// Stand-in for the maker's settings library (ch.schiller.settings.model.SettingsMap): the stored texts of one settings level
// by key, with the version of the last store.
package ch.schiller.settings.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Texts are kept by key name, so a map read back from a store (serialized, e.g. by the data server) answers for the
 * caller's keys. Such a map lists the caller's key objects where any map of this process was asked or given for a key
 * of that name; for a name never seen it lists a key that knows its name and level only.
 */
public class SettingsMap implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The caller's keys by name, the last one any map was asked or given for. */
    private static final Map<String, ISettingKey<Object>> KNOWN_KEYS = new ConcurrentHashMap<>();

    private final Map<String, String> settings = new LinkedHashMap<>();
    private transient Map<String, ISettingKey<Object>> keys = new LinkedHashMap<>();
    private long version;

    public String getSetting(final ISettingKey<?> settingKey) {
        remember(settingKey);
        return settings.get(settingKey.getKeyName());
    }

    @SuppressWarnings("unchecked")
    public void setSetting(final ISettingKey<?> settingKey, final String value) {
        remember(settingKey);
        settings.put(settingKey.getKeyName(), value);
        keys.put(settingKey.getKeyName(), (ISettingKey<Object>) settingKey);
    }

    public void removeSetting(final ISettingKey<?> settingKey) {
        remember(settingKey);
        settings.remove(settingKey.getKeyName());
        keys.remove(settingKey.getKeyName());
    }

    /** A copy; it contains a key when it holds a key of the same name. */
    public Set<ISettingKey<Object>> getSettingKeys() {
        final Map<String, ISettingKey<Object>> copy = new LinkedHashMap<>();
        keys.forEach((name, key) -> copy.put(name, key instanceof StoredKey ? KNOWN_KEYS.getOrDefault(name, key) : key));
        return new AbstractSet<>() {
            @Override
            public Iterator<ISettingKey<Object>> iterator() {
                return copy.values().iterator();
            }

            @Override
            public int size() {
                return copy.size();
            }

            @Override
            public boolean contains(final Object key) {
                return key instanceof ISettingKey && copy.containsKey(((ISettingKey<?>) key).getKeyName());
            }
        };
    }

    public void setVersion(final long version) {
        this.version = version;
    }

    @SuppressWarnings("unchecked")
    private static void remember(final ISettingKey<?> settingKey) {
        if (!(settingKey instanceof StoredKey)) {
            KNOWN_KEYS.put(settingKey.getKeyName(), (ISettingKey<Object>) settingKey);
        }
    }

    private void writeObject(final ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        final Map<String, ESettingLevel> levels = new LinkedHashMap<>();
        keys.forEach((name, key) -> levels.put(name, key.getLevel()));
        out.writeObject(levels);
    }

    @SuppressWarnings("unchecked")
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        keys = new LinkedHashMap<>();
        ((Map<String, ESettingLevel>) in.readObject()).forEach((name, level) -> keys.put(name, new StoredKey(name, level)));
    }

    /** A key read back from a store: its name and level; its values are the stored texts. */
    private record StoredKey(String keyName, ESettingLevel level) implements ISettingKey<Object> {

        @Override
        public String getKeyName() {
            return keyName;
        }

        @Override
        public ESettingLevel getLevel() {
            return level;
        }

        @Override
        public Object getDefaultValue() {
            return null;
        }

        @Override
        public Object get() {
            return null;
        }

        @Override
        public Object convertToObject(final String propertyValue) {
            return propertyValue;
        }

        @Override
        public String convertToString(final Object objectValue) {
            return objectValue == null ? null : objectValue.toString();
        }

        @Override
        public boolean supportsGlobalLevel() {
            return level == ESettingLevel.DEVICE || level == ESettingLevel.USER;
        }

        @Override
        public void setGlobal(final boolean global) {
        }
    }
}

/*
 * A single-level ISettings backed by a Java properties file. The file is read once in the
 * constructor, if it exists. Reads and writes then go to the in-memory Properties, converting
 * through each key's convertToObject and convertToString. Only persist writes them back to disk.
 * Every key counts as non-global, and elevate is refused.
 */
package ch.schiller.services.settings;

import ch.schiller.settings.model.ISettingKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Properties;

public final class PropertyFileSettings extends AbstractSettings {

    private final Path propertiesFile;
    private final Properties properties;

    public PropertyFileSettings(Path propertiesFile) throws IOException {
        this.propertiesFile = propertiesFile;
        this.properties = new Properties();
        if (Files.exists(propertiesFile)) {
            try (InputStream fileIn = Files.newInputStream(propertiesFile)) {
                this.properties.load(fileIn);
            }
        }
    }

    @Override
    public <T> void setSetting(ISettingKey<T> settingKey, T newValueObject) {
        final var oldValueObject = getSetting(settingKey);
        // The comparison is on converted values, so setting the value already stored does nothing
        // and fires no event.
        if (Objects.equals(oldValueObject, newValueObject)) {
            return;
        }

        final var newValue = settingKey.convertToString(newValueObject);
        if (newValue == null) {
            // A value that converts to null removes the key, so later reads fall back to the key's
            // default.
            properties.remove(settingKey.getKeyName());
        } else {
            properties.setProperty(settingKey.getKeyName(), newValue);
        }

        // Defaults are passed in place of null, matching what SettingsPropertyBase.get returns for
        // a missing value.
        fireSettingUpdate(settingKey, oldValueObject != null ? oldValueObject : settingKey.getDefaultValue(), newValueObject != null ? newValueObject : settingKey.getDefaultValue());
    }

    @Override
    public <T> void elevate(ISettingKey<T> settingKey) {
        throw new UnsupportedOperationException("Property file settings only supports one level. Therefore we cannot elevate");
    }

    @Override
    public <T> boolean isGlobal(ISettingKey<T> settingKey) {
        return false;
    }

    @Override
    public <T> T getSetting(ISettingKey<T> settingKey) {
        return settingKey.convertToObject(properties.getProperty(settingKey.getKeyName()));
    }

    @Override
    public void persist() throws IOException {
        // Writes the whole property set, replacing the file's previous contents.
        try (OutputStream fileOut = Files.newOutputStream(propertiesFile)) {
            properties.store(fileOut, null);
        }
    }
}

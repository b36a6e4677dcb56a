package ch.schiller.services.settings;

import ch.schiller.settings.model.ESettingLevel;
import ch.schiller.settings.model.ISettingKey;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Settings implementation for the bootstrap settings, backed by a property file.
 */
public class BootstrapSettings extends AbstractSettings {

    /**
     * All storage is delegated to this property file; this class adds the level checks and the
     * change events.
     */
    private final PropertyFileSettings propertyFileSettings;

    /**
     * Create a new bootstrap settings implementation. Creates a {@link PropertyFileSettings} with the given path.
     * @param configPath Path of the bootstrap settings file.
     * @throws IOException Settings file is invalid or other IO errors.
     */
    public BootstrapSettings(Path configPath) throws IOException {
        // IO and format errors from opening the file reach the caller as IOException.
        propertyFileSettings = new PropertyFileSettings(configPath);
    }

    @Override
    public <T> void setSetting(ISettingKey<T> settingKey, T newValue) {
        // Only BOOTSTRAP level keys are accepted, and other levels fail before the file is
        // touched.
        if (settingKey.getLevel() != ESettingLevel.BOOTSTRAP) {
            throw new IllegalArgumentException("Setter only works for bootstrap settings! Setting \"" + settingKey.getKeyName() + "\" is no bootstrap setting!");
        }

        // The old value is read before writing so listeners receive the real previous value.
        T oldValue = propertyFileSettings.getSetting(settingKey);
        propertyFileSettings.setSetting(settingKey, newValue);
        // Null on either side is replaced by the key default before firing, so listeners see
        // effective values and clearing to the default fires nothing.
        fireSettingUpdate(settingKey, oldValue == null ? settingKey.getDefaultValue() : oldValue, newValue == null ? settingKey.getDefaultValue() : newValue);

    }

    @Override
    public <T> void elevate(ISettingKey<T> settingKey) {
        // Bootstrap settings exist at one level only, so there is nothing to elevate to.
        throw new UnsupportedOperationException("Bootstrap settings cannot be elevated!");
    }

    @Override
    public <T> boolean isGlobal(ISettingKey<T> settingKey) {
        // Bootstrap settings are never reported as global.
        return false;
    }

    @Override
    public <T> T getSetting(ISettingKey<T> settingKey) {
        // Same level restriction as the setter.
        if (settingKey.getLevel() != ESettingLevel.BOOTSTRAP) {
            throw new IllegalArgumentException("Getter only works for bootstrap settings! Setting \"" + settingKey.getKeyName() + "\" is no bootstrap setting!");
        }

        // Returns the raw stored value, which may be null without falling back to the default,
        // unlike the values sent to listeners.
        return propertyFileSettings.getSetting(settingKey);
    }

    @Override
    public void persist() throws IOException {
        propertyFileSettings.persist();
    }
}

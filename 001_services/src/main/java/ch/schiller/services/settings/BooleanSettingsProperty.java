package ch.schiller.services.settings;

import ch.schiller.settings.model.ESettingLevel;
import ch.schiller.settings.model.ISettingKeyProvider;

/**
 * Property for boolean settings.<br>
 */
public final class BooleanSettingsProperty extends SettingsPropertyBase<Boolean> {
	/**
	 * Creates a new boolean settings property.
	 * 
	 * @param level Level of the settings (For display in frontend).
	 * @param settingProviderClass Class of the settings provider (Will be used to map it)
	 * @param settingsKey Unique key of the settings. Will be appended to the settings provider class name.
	 * @param needsRestart True if the application needs a restart for this setting to make effect.
	 * @param defaultValue Default boolean value
	 */
	BooleanSettingsProperty(ESettingLevel level, Class<? extends ISettingKeyProvider> settingProviderClass, String settingsKey, boolean needsRestart, Boolean defaultValue) {
		// No extra constraints beyond the base property.
		super(level, settingProviderClass, settingsKey, needsRestart, defaultValue);
	}

	@Override
	public Boolean convertToObject(String propertyValue) {
		// Null maps to null so an unset setting stays distinct from false.
		if (propertyValue == null) {
			return null;
		} else {
			// Any text other than "true", ignoring case, gives false and never an error.
			return Boolean.valueOf(propertyValue);
		}
	}

	@Override
	public String convertToString(Boolean objectValue) {
		// Null stays null so no value is stored for an unset setting.
		if (objectValue == null) {
			return null;
		} else {
			return String.valueOf(objectValue);
		}
	}

}

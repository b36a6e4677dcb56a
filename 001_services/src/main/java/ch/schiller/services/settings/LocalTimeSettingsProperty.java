/*
 * A LocalTime setting stored as 24-hour text with seconds.
 */
package ch.schiller.services.settings;

import ch.schiller.settings.model.ESettingLevel;
import ch.schiller.settings.model.ISettingKeyProvider;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.slf4j.LoggerFactory;

public final class LocalTimeSettingsProperty extends SettingsPropertyBase<LocalTime> {

    /**
     * HH is a two-digit hour from 00 to 23. So 13:05:00 round-trips, while 1:05:00, or 13:05
     * without seconds, fails to parse.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss");

    LocalTimeSettingsProperty(
            ESettingLevel level,
            Class<? extends ISettingKeyProvider> settingProviderClass,
            String settingsKey,
            boolean needsRestart,
            LocalTime defaultValue) {
        super(level, settingProviderClass, settingsKey, needsRestart, defaultValue);
    }

    @Override
    public LocalTime convertToObject(String propertyValue) {
        try {
            return propertyValue != null
                    ? LocalTime.parse(propertyValue, FORMATTER)
                    : null;
        } catch (DateTimeParseException ex) {
            // Text that cannot be parsed is logged as an error and treated as unset, so get on the
            // property then falls back to the default.
            LoggerFactory.getLogger(LocalTimeSettingsProperty.class)
                    .error("Error while parsing local time value from settings", ex);
            return null;
        }
    }

    @Override
    public String convertToString(LocalTime objectValue) {
        return objectValue != null ? objectValue.format(FORMATTER) : null;
    }
}

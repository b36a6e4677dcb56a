/*
 * An Integer setting stored as decimal text, with a minimum and maximum that callers read through
 * the getters.
 */
package ch.schiller.services.settings;

import ch.schiller.settings.model.ESettingLevel;
import ch.schiller.settings.model.ISettingKeyProvider;

public final class IntegerSettingsProperty extends SettingsPropertyBase<Integer> {

    private final int minValue;
    private final int maxValue;

    IntegerSettingsProperty(
            ESettingLevel level, Class<? extends ISettingKeyProvider> settingProviderClass,
            String settingsKey,
            boolean needsRestart,
            Integer defaultValue) {
        // Without explicit bounds, the range spans the whole int type.
        this(level, settingProviderClass, settingsKey, needsRestart, defaultValue, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    IntegerSettingsProperty(
            ESettingLevel level, Class<? extends ISettingKeyProvider> settingProviderClass,
            String settingsKey,
            boolean needsRestart,
            Integer defaultValue,
            int minValue,
            int maxValue) {
        super(level, settingProviderClass, settingsKey, needsRestart, defaultValue);
        // The bounds are kept for callers, and convertToObject accepts any int that parses.
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    @Override
    public Integer convertToObject(String propertyValue) {
        // Null reads as null. Text that Integer.valueOf rejects also reads as null, such as "12a",
        // " 5" with a leading space, or "3000000000", which exceeds the int range.
        if (propertyValue == null) {
            return null;
        } else {
            try {
                return Integer.valueOf(propertyValue);
            } catch (NumberFormatException ex) {
                return null;
            }
        }
    }

    @Override
    public String convertToString(Integer objectValue) {
        if (objectValue == null) {
            return null;
        } else {
            return String.valueOf(objectValue);
        }
    }
}

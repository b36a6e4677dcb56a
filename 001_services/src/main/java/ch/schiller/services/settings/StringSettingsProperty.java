/*
 * Holds a setting whose stored text and object value are the same string, so both conversions
 * return their input unchanged. It also carries a maximum length and a password flag for callers
 * to read. JavaFX bindings give the current string's length and emptiness, and they follow the
 * property as its value changes.
 */
package ch.schiller.services.settings;

import ch.schiller.settings.model.ESettingLevel;
import ch.schiller.settings.model.ISettingKeyProvider;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.IntegerBinding;
import javafx.beans.value.ObservableStringValue;

public final class StringSettingsProperty extends SettingsPropertyBase<String> implements ObservableStringValue {
    
    private final int maxLength;
    private final boolean isPassword;
    
    StringSettingsProperty(ESettingLevel level, Class<? extends ISettingKeyProvider> settingProviderClass
            , String settingsKey, boolean needsRestart
            , String defaultValue, int maxLength, boolean isPassword) {
        super(level, settingProviderClass, settingsKey, needsRestart, defaultValue);
        this.maxLength = maxLength;
        this.isPassword = isPassword;
    }
    
    @Override
    public String convertToObject(String propertyValue) {
        return propertyValue;
    }
    
    @Override
    public String convertToString(String objectValue) {
        return objectValue;
    }
    
    public int getMaxLength() {
        return maxLength;
    }
    
    /**
     * Bindings.length counts a null value as length 0, and the emptiness bindings count null as
     * empty, so an unset setting gives 0 and empty.
     */
    public IntegerBinding length() {
        return Bindings.length(this);
    }
    
    public BooleanExpression isEmpty() {
        return Bindings.isEmpty(this);
    }
    
    public BooleanExpression isNotEmpty() {
        return Bindings.isNotEmpty(this);
    }
    
    public boolean isPassword() {
        return isPassword;
    }
    
}

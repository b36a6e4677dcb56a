/*
 * Setting key for an enum type that stores a constant's name and accepts only a set of allowed
 * constants, which defaults to every constant of the enum. The allowed values also supply the
 * lists that getSettingValues and getSettingNames return. appendix is held and returned as is.
 */
package ch.schiller.services.settings;

import ch.schiller.settings.model.ESettingLevel;
import ch.schiller.settings.model.ISettingKeyProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Represents a settings property containing enumerations.
 *
 * Enables the use of enumerations as settings values.
 *
 * @param <T> The {@link Enum} class for this settings property
 */
public final class EnumSettingsProperty<T extends Enum<T>> extends SettingsPropertyBase<T> {

  private final Class<T> enumClass;

  /**
   * All possible values for this setting. Can be a subset of enum values.
   */
  private final T[] settingsValues;
  /**
   * Appendix of this setting.
   */
  private final String appendix;

  @SafeVarargs
  EnumSettingsProperty(ESettingLevel level, Class<? extends ISettingKeyProvider> settingProviderClass,
      String settingsKey,
      boolean needsRestart, Class<T> enumClass, String appendix, T defaultValue, T... settingsValues) {
    super(level, settingProviderClass, settingsKey, needsRestart, defaultValue);
    this.enumClass = Objects.requireNonNull(enumClass);

    // An empty varargs array means all constants are allowed. Otherwise each given value must be
    // non-null, and the error message names the settings key.
    if (settingsValues.length == 0) {
      this.settingsValues = enumClass.getEnumConstants();
    } else {
      for (T settingsValue : settingsValues) {
        Objects.requireNonNull(settingsValue,
            String.format("[%s]: NULL values not allowed for enum settings", settingsKey));
      }
      this.settingsValues = settingsValues;
    }

    this.appendix = appendix;
  }

  public Class<T> getEnumClass() {
    return this.enumClass;
  }

  public List<T> getSettingValues() {
    // Arrays.asList returns a fixed-size view backed by the allowed-values array.
    return Arrays.asList(this.settingsValues);
  }

  public String getAppendix() {
    return this.appendix;
  }

  public List<String> getSettingNames() {

    List<String> names = new ArrayList<>(this.settingsValues.length);
    for (T value : this.settingsValues) {
      if (value != null) {
        names.add(value.name());
      }
    }

    return names;
  }

  @Override
  public T convertToObject(String propertyValue) {

    if (propertyValue == null) {
      return null;
    }

    // Only allowed constants are matched. An unknown name, or the name of a constant outside the
    // subset, returns null. Example: with allowed {A, B}, a stored "C" gives null, so the default
    // applies.
    for (T enumConstant : this.settingsValues) {
      if (Objects.equals(enumConstant.name(), propertyValue)) {
        return enumConstant;
      }
    }

    return null;
  }

  @Override
  public String convertToString(T objectValue) {
    if (objectValue == null) {
      return null;
    }
    // Writes any constant's name without checking it against the allowed subset.
    return objectValue.name();
  }

}

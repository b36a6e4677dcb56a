/*
 * Converts JavaFX Color values to and from strings for settings storage. A null or unparsable
 * stored string becomes null, which getSetting returns and callers replace with the default.
 */
package ch.schiller.services.settings;

import ch.schiller.settings.model.ESettingLevel;
import ch.schiller.settings.model.ISettingKeyProvider;

import javafx.beans.value.ObservableObjectValue;
import javafx.scene.paint.Color;

import org.slf4j.LoggerFactory;

/**
 * Settings property for Colors.
 */
public class ColorSettingsProperty extends SettingsPropertyBase<Color> implements
    ObservableObjectValue<Color> {

  ColorSettingsProperty(ESettingLevel level, Class<? extends ISettingKeyProvider> settingProviderClass,
      String settingsKey,
      boolean needsRestart, Color defaultValue) {
    super(level, settingProviderClass, settingsKey, needsRestart, defaultValue);
  }

  @Override
  public Color convertToObject(String colorName) {
    if (colorName == null) {
      return null;
    }
    try {
      // Color.valueOf accepts web color names and hex forms; any exception is logged at debug
      // level and the result is null.
      return Color.valueOf(colorName);
    } catch (Exception e) {
      LoggerFactory.getLogger(ColorSettingsProperty.class).debug("Error parsing color for: " + colorName, e);
      return null;
    }
  }

  @Override
  public String convertToString(Color color) {
    if (color == null) {
      return null;
    }
    // Color.toString produces a hex RGBA form such as 0xff0000ff, which Color.valueOf reads back.
    return color.toString();
  }

}

package ch.schiller.services.settings;

import ch.schiller.settings.model.ESettingLevel;
import ch.schiller.settings.model.ISettingKeyProvider;

import java.nio.charset.Charset;

import javafx.beans.value.ObservableObjectValue;

import org.slf4j.LoggerFactory;

/**
 * Settings property for {@link Charset Charsets}.
 */
public class CharsetSettingsProperty extends SettingsPropertyBase<Charset> implements
    ObservableObjectValue<Charset> {

  /**
   * Stores a charset as its canonical name.
   */
  CharsetSettingsProperty(ESettingLevel level, Class<? extends ISettingKeyProvider> settingProviderClass,
      String settingsKey,
      boolean needsRestart, Charset defaultValue) {
    super(level, settingProviderClass, settingsKey, needsRestart, defaultValue);
  }

  @Override
  public Charset convertToObject(String charset) {
    if (charset == null) {
      return null;
    }
    // An unknown or illegal charset name is logged and read as null, so getSetting falls back to
    // the default instead of failing.
    try {
      return Charset.forName(charset);
    } catch (IllegalArgumentException e) {
      LoggerFactory.getLogger(CharsetSettingsProperty.class).debug("Error parsing charset for: " + charset, e);
      return null;
    }
  }

  @Override
  public String convertToString(Charset charset) {
    if (charset == null) {
      return null;
    }
    return charset.name();
  }

}

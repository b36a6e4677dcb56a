/*
 * Callback that receives a setting key together with its previous and new values.
 */
package ch.schiller.services.settings;

import ch.schiller.settings.model.ISettingKey;

@FunctionalInterface
public interface ISettingChangeListener<T> {

    void settingChanged(ISettingKey<T> settingKey, T oldValue, T newValue);
}

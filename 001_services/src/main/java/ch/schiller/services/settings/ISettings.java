/*
 * Contract for a settings store. It covers typed reads and writes by key, moving a key to the
 * global level, and listeners for every key or for one key. persist writes the changes out and may
 * fail with an IOException. getSetting may return null.
 */
package ch.schiller.services.settings;

import ch.schiller.settings.model.ISettingKey;

import java.io.IOException;

import javax.annotation.Nullable;

public interface ISettings {

    <T> void setSetting(ISettingKey<T> settingKey, @Nullable T value);

    <T> void elevate(ISettingKey<T> settingKey);

    <T> boolean isGlobal(ISettingKey<T> settingKey);

    @Nullable
    <T> T getSetting(ISettingKey<T> settingKey);

    void addSettingChangeListener(ISettingChangeListener<Object> listener);

    <T> void addSettingChangeListener(ISettingKey<T> settingKey, ISettingChangeListener<T> listener);

    void removeSettingChangeListener(ISettingChangeListener<Object> listener);

    <T> void removeSettingChangeListener(ISettingKey<T> settingKey, ISettingChangeListener<T> listener);

    void persist() throws IOException;
}

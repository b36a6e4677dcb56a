// Stand-in for the maker's settings library (ch.schiller.settings.model.ISettingKey): a typed setting key with its text form.
package ch.schiller.settings.model;

public interface ISettingKey<T> {

    String getKeyName();

    ESettingLevel getLevel();

    T getDefaultValue();

    /** The current value of the setting, the default when there is none. */
    T get();

    T convertToObject(String propertyValue);

    String convertToString(T objectValue);

    boolean supportsGlobalLevel();

    void setGlobal(boolean global);
}

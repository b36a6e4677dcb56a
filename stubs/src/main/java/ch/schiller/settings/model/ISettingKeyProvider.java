// Stand-in for the maker's settings library (ch.schiller.settings.model.ISettingKeyProvider): a class that declares setting keys.
package ch.schiller.settings.model;

public interface ISettingKeyProvider {
}

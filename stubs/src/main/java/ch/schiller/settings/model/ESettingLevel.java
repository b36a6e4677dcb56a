// Stand-in for the maker's settings library (ch.schiller.settings.model.ESettingLevel): the level a setting is kept at.
package ch.schiller.settings.model;

public enum ESettingLevel {
    /** Kept in the bootstrap properties file, never in the database. */
    BOOTSTRAP,
    DEVICE,
    USER,
    GLOBAL
}

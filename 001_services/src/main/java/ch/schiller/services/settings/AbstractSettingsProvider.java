package ch.schiller.services.settings;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.settings.model.ESettingLevel;
import ch.schiller.settings.model.ISettingKey;
import ch.schiller.settings.model.ISettingKeyProvider;

import java.net.Inet4Address;
import java.nio.charset.Charset;
import java.time.LocalTime;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.Function;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;

import javax.annotation.Nonnull;

import org.openide.util.LookupEvent;

/**
 * Settings provider base class for implementators only.
 *
 * <p>Settings providers create their specific properties by these methods.
 */
public abstract class AbstractSettingsProvider implements ISettingKeyProvider {
    /* --- Static members --- */
    /** Mapping of provider classes to their default settings. */
    private static final Map<Class<? extends ISettingKeyProvider>, Collection<ISettingKey<?>>> SETTINGS_MAP = new HashMap<>();
    /** Property for the currently active settings implementation. */
    private static final ObjectProperty<ISettings> SETTINGS_IMPL = new SimpleObjectProperty<>();

    static {
        // The listener fires once on registration and again on every lookup change, so
        // SETTINGS_IMPL always holds the current ISettings or null when none is registered.
        ServiceLookup.addAndNotifyLookupListener(ISettings.class, (LookupEvent e) -> {
            // Set settings implementation.
            SETTINGS_IMPL.set(ServiceLookup.lookupOptional(ISettings.class).orElse(null));
        });
    }

    /**
     * Creates a string setting with individual parameters. Maps it to the settings provider class.
     *
     * @param level Level of the settings (For display in frontend).
     * @param settingProviderClass Class of the settings provider (Will be used to map it)
     * @param key Key name of the settings. Will be appended to the settings provider class name.
     * @param needsRestart True if the application needs a restart for this setting to make effect.
     * @param maxLength Maximum Length of the String.
     * @return String setting property
     */
    @Nonnull
    public static StringSettingsProperty stringSetting(ESettingLevel level, Class<? extends ISettingKeyProvider> settingProviderClass, String key, boolean needsRestart, int maxLength) {
        // Delegates with a null default value.
        return stringSetting(level, settingProviderClass, key, needsRestart, null, maxLength);
    }

    /**
     * Creates a string setting with individual parameters. Maps it to the settings provider class.
     *
     * @param level Level of the settings (For display in frontend).
     * @param settingProviderClass Class of the settings provider (Will be used to map it)
     * @param key Key name of the settings. Will be appended to the settings provider class name.
     * @param needsRestart True if the application needs a restart for this setting to make effect.
     * @param defaultValue Default String value
     * @param maxLength Maximum Length of the String.
     * @return String setting property
     */
    @Nonnull
    public static StringSettingsProperty stringSetting(ESettingLevel level, Class<? extends ISettingKeyProvider> settingProviderClass, String key, boolean needsRestart, String defaultValue, int maxLength) {
        // The last argument false marks a plain string; passwordSetting passes true with the same
        // property type.
        return registerProperty(new StringSettingsProperty(level, settingProviderClass, key, needsRestart, defaultValue, maxLength, false));
    }

    /**
     * Creates a password setting with individual parameters. Maps it to the settings provider class.
     *
     * @param level Level of the settings (For display in frontend).
     * @param settingProviderClass Class of the settings provider (Will be used to map it)
     * @param key Key name of the settings. Will be appended to the settings provider class name.
     * @param needsRestart True if the application needs a restart for this setting to make effect.
     * @param maxLength Maximum Length of the String.
     * @return String setting property
     */
    @Nonnull
    public static StringSettingsProperty passwordSetting(ESettingLevel level, Class<? extends ISettingKeyProvider> settingProviderClass, String key, boolean needsRestart, int maxLength) {
        // Delegates with a null default value.
        return passwordSetting(level, settingProviderClass, key, needsRestart, null, maxLength);
    }

    /**
     * Creates a password setting with individual parameters. Maps it to the settings provider class.
     *
     * @param level Level of the settings (For display in frontend).
     * @param settingProviderClass Class of the settings provider (Will be used to map it)
     * @param key Key name of the settings. Will be appended to the settings provider class name.
     * @param needsRestart True if the application needs a restart for this setting to make effect.
     * @param defaultValue Default String value
     * @param maxLength Maximum Length of the String.
     * @return String setting property
     */
    @Nonnull
    public static StringSettingsProperty passwordSetting(ESettingLevel level, Class<? extends ISettingKeyProvider> settingProviderClass, String key, boolean needsRestart, String defaultValue, int maxLength) {
        // Same property type as stringSetting; the trailing true flags it as a password.
        return registerProperty(new StringSettingsProperty(level, settingProviderClass, key, needsRestart, defaultValue, maxLength, true));
    }

    /**
     * Creates a text setting with individual parameters. Maps it to the settings provider class.
     *
     * @param level Level of the settings (For display in frontend).
     * @param settingProviderClass Class of the settings provider (Will be used to map it)
     * @param key Key name of the settings. Will be appended to the settings provider class name.
     * @param needsRestart True if the application needs a restart for this setting to make effect.
     * @param maxLength Maximum Length of the String.
     * @param lineLength Maximum Length of each line of the String.
     * @return String setting property
     */
    @Nonnull
    public static StringListSettingsProperty textSetting(ESettingLevel level, Class<? extends ISettingKeyProvider> settingProviderClass, String key, boolean needsRestart, int maxLength, int lineLength) {
        // Delegates with a null default value.
        return textSetting(level, settingProviderClass, key, needsRestart, null, maxLength, lineLength);
    }

    /**
     * Creates a text setting with individual parameters. Maps it to the settings provider class.
     *
     * @param level Level of the settings (For display in frontend).
     * @param settingProviderClass Class of the settings provider (Will be used to map it)
     * @param key Key name of the settings. Will be appended to the settings provider class name.
     * @param needsRestart True if the application needs a restart for this setting to make effect.
     * @param defaultValue Default String value
     * @param maxLength Maximum Length of the String.
     * @param lineLength Maximum Length of each line of the String.
     * @return String setting property
     */
    @Nonnull
    public static StringListSettingsProperty textSetting(ESettingLevel level, Class<? extends ISettingKeyProvider> settingProviderClass, String key, boolean needsRestart, String defaultValue, int maxLength, int lineLength) {
        // Both maxLength and lineLength go unchanged to the property, which applies the limits.
        return registerProperty(new StringListSettingsProperty(level, settingProviderClass, key, needsRestart, defaultValue, maxLength, lineLength));
    }

    /**
     * Creates a IPv4 address setting with individual parameters. Maps it to the settings provider class.
     *
     * @param level Level of the settings (For display in frontend).
     * @param settingProviderClass Class of the settings provider (Will be used to map it)
     * @param key Key name of the settings. Will be appended to the settings provider class name.
     * @param needsRestart True if the application needs a restart for this setting to make effect.
     * @return IPv4 address setting property
     */
    @Nonnull
    public static IPv4AddressSettingsProperty ipv4Setting(ESettingLevel level, Class<? extends ISettingKeyProvider> settingProviderClass, String key, boolean needsRestart) {
        // Delegates with a null default address.
        return ipv4Setting(level, settingProviderClass, key, needsRestart, null);
    }

    /**
     * Creates a IPv4 address setting with individual parameters. Maps it to the settings provider class.
     *
     * @param level Level of the settings (For display in frontend).
     * @param settingProviderClass Class of the settings provider (Will be used to map it)
     * @param key Key name of the settings. Will be appended to the settings provider class name.
     * @param needsRestart True if the application needs a restart for this setting to make effect.
     * @param defaultValue Default IPv4 value
     * @return IPv4 address setting property
     */
    @Nonnull
    public static IPv4AddressSettingsProperty ipv4Setting(ESettingLevel level, Class<? extends ISettingKeyProvider> settingProviderClass, String key, boolean needsRestart, Inet4Address defaultValue) {
        // The default may be null, which the one-argument-shorter overload relies on.
        return registerProperty(new IPv4AddressSettingsProperty(level, settingProviderClass, key, needsRestart, defaultValue));
    }

    /**
     * Creates a charset setting with individual parameters. Maps it to the settings provider class.
     *
     * @param level Level of the settings (For display in frontend).
     * @param settingProviderClass Class of the settings provider (Will be used to map it)
     * @param key Key name of the settings. Will be appended to the settings provider class name.
     * @param needsRestart True if the application needs a restart for this setting to make effect.
     * @param defaultValue Default charset value value
     * @return Charset setting property
     */
    @Nonnull
    public static CharsetSettingsProperty charsetSetting(ESettingLevel level, Class<? extends ISettingKeyProvider> settingProviderClass, String key, boolean needsRestart, Charset defaultValue) {
        // There is no overload without a default, so callers always pass a charset or an explicit
        // null.
        return registerProperty(new CharsetSettingsProperty(level, settingProviderClass, key, needsRestart, defaultValue));
    }

    /**
     * Creates a boolean setting with individual parameters. Maps it to the settings provider class.
     *
     * @param level Level of the settings (For display in frontend).
     * @param settingProviderClass Class of the settings provider (Will be used to map it)
     * @param key Key name of the settings. Will be appended to the settings provider class name.
     * @param needsRestart True if the application needs a restart for this setting to make effect.
     * @return Boolean setting property
     */
    @Nonnull
    public static BooleanSettingsProperty booleanSetting(ESettingLevel level, Class<? extends ISettingKeyProvider> settingProviderClass, String key, boolean needsRestart) {
        // Delegates with a null default, so the setting may have no value rather than false.
        return booleanSetting(level, settingProviderClass, key, needsRestart, null);
    }

    /**
     * Creates a boolean setting with individual parameters. Maps it to the settings provider class.
     *
     * @param level Level of the settings (For display in frontend).
     * @param settingProviderClass Class of the settings provider (Will be used to map it)
     * @param key Key name of the settings. Will be appended to the settings provider class name.
     * @param needsRestart True if the application needs a restart for this setting to make effect.
     * @param defaultValue Default boolean value
     * @return Boolean setting property
     */
    @Nonnull
    public static BooleanSettingsProperty booleanSetting(ESettingLevel level, Class<? extends ISettingKeyProvider> settingProviderClass, String key, boolean needsRestart, Boolean defaultValue) {
        // The default is a Boolean object, so null is accepted as "no default".
        return registerProperty(new BooleanSettingsProperty(level, settingProviderClass, key, needsRestart, defaultValue));
    }

    /**
     * Creates a integer setting with individual parameters. Maps it to the settings provider class.
     *
     * @param level Level of the settings (For display in frontend).
     * @param settingProviderClass Class of the settings provider (Will be used to map it)
     * @param key Key name of the settings. Will be appended to the settings provider class name.
     * @param needsRestart True if the application needs a restart for this setting to make effect.
     * @return Integer setting property
     */
    @Nonnull
    public static IntegerSettingsProperty intSetting(ESettingLevel level, Class<? extends ISettingKeyProvider> settingProviderClass, String key, boolean needsRestart) {
        // Delegates with no default and the full int range as bounds, so only parsing limits the
        // value.
        return intSetting(level, settingProviderClass, key, needsRestart, null, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Creates a integer setting with individual parameters. Maps it to the settings provider class.
     *
     * @param level Level of the settings (For display in frontend).
     * @param settingProviderClass Class of the settings provider (Will be used to map it)
     * @param key Key name of the settings. Will be appended to the settings provider class name.
     * @param needsRestart True if the application needs a restart for this setting to make effect.
     * @param defaultValue Default integer value
     * @param minValue Minimum possible value
     * @param maxValue Maximum possible value
     * @return Integer setting property
     */
    @Nonnull
    public static IntegerSettingsProperty intSetting(ESettingLevel level, Class<? extends ISettingKeyProvider> settingProviderClass, String key, boolean needsRestart, Integer defaultValue, int minValue, int maxValue) {
        // The bounds go unchanged to the property, which is left to decide what lies inside the
        // range.
        return registerProperty(new IntegerSettingsProperty(level, settingProviderClass, key, needsRestart, defaultValue, minValue, maxValue));
    }

    /**
     * Creates an enum setting with individual parameters. Maps it to the settings provider class.
     *
     * @param level Level of the settings (For display in frontend).
     * @param settingProviderClass Class of the settings provider (Will be used to map it)
     * @param key Key name of the settings. Will be appended to the settings provider class name.
     * @param needsRestart True if the application needs a restart for this setting to make effect.
     * @param <T> Enum type
     * @param enumType Enum class of the values.
     * @param defaultValue Default enum value
     * @param settingsValues Other possible settings values.
     * @return Enum setting property
     */
    @SafeVarargs
    @Nonnull
    public static <T extends Enum<T>> EnumSettingsProperty<T> enumSetting(ESettingLevel level, Class<? extends ISettingKeyProvider> settingProviderClass, String key, boolean needsRestart, Class<T> enumType, T defaultValue, T... settingsValues) {
        // Uses "Text" as the key appendix.
        return enumSetting(level, settingProviderClass, key, needsRestart, enumType, "Text", defaultValue, settingsValues);
    }

    /**
     * Creates an enum setting with individual parameters. Maps it to the settings provider class.
     *
     * @param level Level of the settings (For display in frontend).
     * @param settingProviderClass Class of the settings provider (Will be used to map it)
     * @param key Key name of the settings. Will be appended to the settings provider class name.
     * @param needsRestart True if the application needs a restart for this setting to make effect.
     * @param <T> Enum type
     * @param enumType Enum class of the values.
     * @param appendix Setting key appendix. Will be appended to the property keys name suffixes for a more detailed categorisation.
     * @param defaultValue Default enum value
     * @param settingsValues Other possible settings values.
     * @return Enum setting property
     */
    @SafeVarargs
    @Nonnull
    public static <T extends Enum<T>> EnumSettingsProperty<T> enumSetting(ESettingLevel level, Class<? extends ISettingKeyProvider> settingProviderClass, String key, boolean needsRestart, Class<T> enumType, String appendix, T defaultValue, T... settingsValues) {
        // The varargs array of allowed values goes unchanged to the property, which receives the
        // default separately.
        return registerProperty(new EnumSettingsProperty<>(level, settingProviderClass, key, needsRestart, enumType, appendix, defaultValue, settingsValues));
    }

    /**
     * Creates a color setting with individual parameters. Maps it to the settings provider class.
     *
     * @param level Level of the settings (For display in frontend).
     * @param settingProviderClass Class of the settings provider (Will be used to map it)
     * @param key Key name of the settings. Will be appended to the settings provider class name.
     * @param needsRestart True if the application needs a restart for this setting to make effect.
     * @param defaultValue Default color value
     * @return Color setting property
     */
    @Nonnull
    public static ColorSettingsProperty colorSetting(ESettingLevel level, Class<? extends ISettingKeyProvider> settingProviderClass, String key, boolean needsRestart, Color defaultValue) {
        // Color setting registered under its provider class.
        return registerProperty(new ColorSettingsProperty(level, settingProviderClass, key, needsRestart, defaultValue));
    }

    /**
     * Creates a directory setting with individual parameters. Maps it to the settings provider class.<br>
     * Generates a path select dialog which will only allow directories.
     *
     * @param level Level of the settings (For display in frontend).
     * @param settingProviderClass Class of the settings provider (Will be used to map it)
     * @param key Key name of the settings. Will be appended to the settings provider class name.
     * @param needsRestart True if the application needs a restart for this setting to make effect.
     * @param defaultValue Default directory path (Will be used as initial directory for the select dialog)
     * @return Filepath setting property
     *
     */
    @Nonnull
    public static FileSettingsProperty directorySetting(ESettingLevel level, Class<? extends ISettingKeyProvider> settingProviderClass, String key, boolean needsRestart, String defaultValue) {
        // This constructor takes no extension filters, so the dialog is a directory chooser.
        return registerProperty(new FileSettingsProperty(level, settingProviderClass, key, needsRestart, defaultValue));
    }

    /**
     * Creates a file setting with individual parameters, restricted to specific filetypes. Maps it to the settings provider class.<br>
     * Generates a file select dialog which will open at the given path and will allow only files with the
     * matching extensions.
     *
     * @param level Level of the settings (For display in frontend).
     * @param settingProviderClass Class of the settings provider (Will be used to map it)
     * @param key Key name of the settings. Will be appended to the settings provider class name.
     * @param needsRestart True if the application needs a restart for this setting to make effect.
     * @param defaultValue Default file path
     * @param fileFilter First file extension filter. <br>
     *                   Displays the accepted file extension filters in the file dialog
     * @param additionalFilters Additional file extension filters
     * @return Filepath setting property
     */
    @Nonnull
    public static FileSettingsProperty fileSetting(ESettingLevel level, Class<? extends ISettingKeyProvider> settingProviderClass, String key, boolean needsRestart, String defaultValue, FileChooser.ExtensionFilter fileFilter, FileChooser.ExtensionFilter... additionalFilters) {
        // At least one filter is required by the signature; any additional filters follow it.
        return registerProperty(new FileSettingsProperty(level, settingProviderClass, key, needsRestart, defaultValue, fileFilter, additionalFilters));
    }

    /**
     * Creates an image setting with individual parameters. Maps it to the settings provider class.<br>
     * Generates a image select dialog which will open at the given path and will allow only image files with the
     * known extensions (e.g. PNG, JPG...).
     *
     * @param level Level of the settings (For display in frontend).
     * @param settingProviderClass Class of the settings provider (Will be used to map it)
     * @param key Key name of the settings. Will be appended to the settings provider class name.
     * @param needsRestart True if the application needs a restart for this setting to make effect.
     * @param defaultValue Default image
     * @return Image setting property
     */
    @Nonnull
    public static ImageSettingsProperty imageSetting(ESettingLevel level, Class<? extends ISettingKeyProvider> settingProviderClass, String key, boolean needsRestart, Image defaultValue) {
        // Zero width and height are passed as the preferred size for the image view.
        return imageSetting(level, settingProviderClass, key, needsRestart, defaultValue, ImageSettingsProperty.PREF_SIZE, ImageSettingsProperty.PREF_SIZE);
    }

    /**
     * Creates an image setting with individual parameters. Maps it to the settings provider class.<br>
     * Generates a image select dialog which will open at the given path and will allow only image files with the
     * known extensions (e.g. PNG, JPG...).
     *
     * @param level Level of the settings (For display in frontend).
     * @param settingProviderClass Class of the settings provider (Will be used to map it)
     * @param key Key name of the settings. Will be appended to the settings provider class name.
     * @param needsRestart True if the application needs a restart for this setting to make effect.
     * @param defaultValue Default image
     * @param prefWidth Preferred width for the image view
     * @param prefHeight Preferred height for the image view
     * @return Image setting property
     */
    @Nonnull
    public static ImageSettingsProperty imageSetting(ESettingLevel level, Class<? extends ISettingKeyProvider> settingProviderClass, String key, boolean needsRestart, Image defaultValue, double prefWidth, double prefHeight) {
        // The preferred width and height go to the property for sizing its image view.
        return registerProperty(new ImageSettingsProperty(level, settingProviderClass, key, needsRestart, defaultValue, prefWidth, prefHeight));
    }

    /**
     * Creates a local time setting with individual parameters. Maps it to the settings provider class.<br>
     *
     * @param level Level of the settings (For display in frontend).
     * @param settingProviderClass Class of the settings provider (Will be used to map it)
     * @param key Key name of the settings. Will be appended to the settings provider class name.
     * @param needsRestart True if the application needs a restart for this setting to make effect.
     * @param defaultValue Default local time
     * @return Local time setting property
     */
    @Nonnull
    public static LocalTimeSettingsProperty localTimeSetting(ESettingLevel level, Class<? extends ISettingKeyProvider> settingProviderClass, String key, boolean needsRestart, LocalTime defaultValue) {
        // Local time setting registered under its provider class.
        return registerProperty(new LocalTimeSettingsProperty(level, settingProviderClass, key, needsRestart, defaultValue));
    }

    /**
     * Creates a xml setting with individual parameters. Maps it to the settings provider class.<br>
     *
     * @param <T> XML setting type
     * @param level Level of the settings (For display in frontend).
     * @param settingProviderClass Class of the settings provider (Will be used to map it)
     * @param key Key name of the settings. Will be appended to the settings provider class name.
     * @param needsRestart True if the application needs a restart for this setting to make effect.
     * @param defaultValue Default xml setting
     * @param xmlClasses List of xml setting types
     * @return XML setting property
     */
    @Nonnull
    public static <T extends IXMLSetting> XMLSettingsProperty<T> xmlSetting(ESettingLevel level, Class<? extends ISettingKeyProvider> settingProviderClass, String key, boolean needsRestart, T defaultValue, Class... xmlClasses) {
        // The raw Class varargs are handed to the property as the types it may hold.
        return registerProperty(new XMLSettingsProperty<>(level, settingProviderClass, key, needsRestart, defaultValue, xmlClasses));
    }

    /**
     * Creates a setting set as items for a map keyed by the constants of the given enum type.<br>
     * Constants for which the factory returns null are left out.
     *
     * @param keyType Enum key type
     * @param settingFactory Factory for the settings
     * @param <T> Settings type
     * @param <K> Enum type for the settings keys
     * @return Unmodifiable map with the generated settings.
     */
    @Nonnull
    public static <T extends SettingsPropertyBase<?>, K extends Enum<K>> Map<K, T> settingSet(Class<K> keyType, Function<K, T> settingFactory) {
        // Insertion into an EnumMap keeps the result in the enum's declaration order.
        Map<K, T> settingsSet = new EnumMap<>(keyType);
        // Every constant is offered to the factory exactly once.
        for(K enumValue : keyType.getEnumConstants()) {
            T setting = settingFactory.apply(enumValue);
            // A factory returning null skips the constant, so the map may hold fewer entries than
            // the enum has constants, or none.
            if(setting != null) {
                settingsSet.put(enumValue, setting);
                // Only settings that went into the map are registered with the provider.
                registerProperty(setting);
            }
        }
        // Callers get a read-only view; the settings stay registered globally through
        // registerProperty.
        return Collections.unmodifiableMap(settingsSet);
    }

    /**
     * Register a property to the {@link #SETTINGS_MAP} for the provider class.<br>
     * Also bind it to the currently supplied settings implementation.<br>
     *
     * @param property Property to register.
     * @param <T> Property type.
     * @return Property for chaining.
     */
    private static <T extends SettingsPropertyBase<?>> T registerProperty(T property) {
        // The same lock guards every read and write of SETTINGS_MAP, so getSettingKeys never sees
        // a half-updated entry.
        synchronized (SETTINGS_MAP) {
            // Register property class to settings global map.
            final Collection<ISettingKey<?>> readOnlySettings = SETTINGS_MAP.get(property.getSettingProviderClass());
            // The first setting of a provider is stored as an immutable singleton, so later
            // settings must replace the collection and never add to it.
            if(readOnlySettings == null) {
                SETTINGS_MAP.put(property.getSettingProviderClass(), Collections.singleton(property));
            } else {
                // Full copy to make it concurrent safe.
                final Collection<ISettingKey<?>> changedCopy = new HashSet<>(readOnlySettings);
                // HashSet makes re-registering an equal key a no-op.
                changedCopy.add(property);
                // Stored unmodifiable so the collection handed out by getSettingKeys cannot be
                // changed by callers.
                SETTINGS_MAP.put(property.getSettingProviderClass(), Collections.unmodifiableCollection(changedCopy));
            }

            // Bind to generic settings setting.
            property.settingsProperty().bind(SETTINGS_IMPL);
        }
        // Returned unchanged so the factory methods can return the typed property directly.
        return property;
    }

    /**
     * Disposes all registered settings properties.
     */
    static void disposeAllSettings() {
        // Only the key registry is cleared; property bindings to SETTINGS_IMPL are kept.
        synchronized (SETTINGS_MAP) {
            SETTINGS_MAP.clear();
        }
    }

    /**
     * @return Collection of all property keys associated with this provider.
     */
    public final Collection<ISettingKey<?>> getSettingKeys() {
        synchronized (SETTINGS_MAP) {
            // The lookup key is the runtime class, so a subclass sees only keys registered with
            // exactly its own class; an unknown class gets an empty set.
            return SETTINGS_MAP.getOrDefault(this.getClass(), Collections.emptySet());
        }
    }
}

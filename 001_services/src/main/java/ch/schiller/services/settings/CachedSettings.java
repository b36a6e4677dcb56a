/*
 * Holds user, device and global settings maps in memory and resolves a key by checking its own
 * level first and then the global map. Edits from setSetting and elevate change these cached
 * string maps, update the key's global flag and record the affected levels in dirtyLevels. persist
 * writes only the dirty levels back through the ISettingsService. setDeviceIdProperty must be
 * called before setService, which reloads the global, device and, if a user is authenticated, user
 * maps; an authentication observer's onSuccess callback also reloads the user map. Reloads and
 * edits report old and new values through fireSettingUpdate, with defaults substituted for null.
 */
package ch.schiller.services.settings;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.persistence.spi.ISettingsService;
import ch.schiller.security.simple.ISecuritySubject;
import ch.schiller.security.simple.SecurityAdapter;
import ch.schiller.security.simple.data.AuthenticationInfo;
import ch.schiller.settings.model.ESettingLevel;
import ch.schiller.settings.model.ISettingKey;
import ch.schiller.settings.model.SettingsMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Keeps the settings in a cache to avoid repeated database access.
 */
@NotThreadSafe
public class CachedSettings extends AbstractSettings {

  /**
   * One SettingsMap per stored level, holding strings produced by each key's convertToString.
   * BOOTSTRAP never gets an entry, and getSettingsMap rejects it.
   */
  private final EnumMap<ESettingLevel, SettingsMap> cache = new EnumMap<>(ESettingLevel.class);
  /**
   * Levels changed since the last persist or setService. persist writes only these levels and then
   * clears the set.
   */
  private final EnumSet<ESettingLevel> dirtyLevels = EnumSet.noneOf(ESettingLevel.class);

  /**
   * Used until setService replaces it.
   */
  private ISettingsService service = new NoOpSettingsService();
  /**
   * Starts out holding null, so setService throws until setDeviceIdProperty supplies a property
   * with a value; getDeviceId also falls back to it when no host name is found.
   */
  private ReadOnlyObjectProperty<String> deviceIdProperty = new SimpleObjectProperty<>();

  /**
   * Creates a new settings instance and initializes the user, device and global levels.
   */
  public CachedSettings() {
    // Filling all three stored levels up front means getSettingsMap never returns null, and the
    // first reload compares against empty maps.
    this.cache.put(ESettingLevel.USER, new SettingsMap());
    this.cache.put(ESettingLevel.DEVICE, new SettingsMap());
    this.cache.put(ESettingLevel.GLOBAL, new SettingsMap());
    //register observer for user changes
    ServiceLookup.add(new UserChangedObserver());
  }

  /**
   * Clearing dirtyLevels drops any unsaved edits, because the reloads replace the cached maps
   * anyway. Global is reloaded first, so the old and new values fired by the device and user
   * reloads already resolve against the new global map.
   */
  public final void setService(final ISettingsService service) {
    if (this.deviceIdProperty.get() == null) {
      throw new IllegalStateException("Device id must be set before the settingsservice is added!");
    }
    this.service = service;
    this.dirtyLevels.clear();
    this.reloadGlobalSettings();
    this.reloadDeviceSettings();
    // User settings are loaded only when someone is authenticated, because getUserId throws
    // otherwise.
    if (ServiceLookup.lookup(ISecuritySubject.class).isAuthenticated()) {
      this.reloadUserSettings();
    }
  }

  public final void setDeviceIdProperty(final ReadOnlyObjectProperty<String> deviceIdProperty) {
    this.deviceIdProperty = deviceIdProperty;
    // A device id change only marks DEVICE dirty, so the next persist writes the current device
    // map under the new id; nothing is reloaded.
    this.deviceIdProperty.addListener((observable, oldValue, newValue) -> {
      this.dirtyLevels.add(ESettingLevel.DEVICE);
    });
  }

  @Override
  public final <T> void setSetting(final ISettingKey<T> settingKey,
      final T newValue) {

    if (settingKey.getLevel() == ESettingLevel.BOOTSTRAP) {
      throw new IllegalArgumentException("Bootstrap settings must not be stored in the database!");
    }

    // The effective current value, falling back to the key's default when neither its own level
    // nor the global map holds one.
    final T oldValue = this.getSetting(settingKey)
        == null ? settingKey.getDefaultValue() : this.getSetting(settingKey);
    final T globalValue = settingKey.convertToObject(this.getSettingsMap(ESettingLevel.GLOBAL)
        .getSetting(settingKey));
    final T defaultValue = settingKey.getDefaultValue();

    //do nothing if the value did not change
    if (Objects.equals(oldValue, newValue)) {
      // Comparing against the effective value means that setting a value equal to what is already
      // inherited stores nothing. For example, with default 10 and nothing stored, setSetting(10)
      // returns here: nothing becomes dirty and no event fires.
      return;
    }

    //remove the settings if newValue is null
    if (newValue == null) {
      // null removes the entry at the key's own level, which for a GLOBAL key drops the global
      // override; the key's global flag is left as it was.
      this.getSettingsMap(settingKey.getLevel()).removeSetting(settingKey);
      dirtyLevels.add(settingKey.getLevel());
    } //set the setting on global level if the level is global
    else if (settingKey.getLevel() == ESettingLevel.GLOBAL) {

      //remove the global setting, because the defaultValue should now be valid
      if (Objects.equals(newValue, defaultValue)) {
        this.getSettingsMap(ESettingLevel.GLOBAL).removeSetting(settingKey);
        dirtyLevels.add(ESettingLevel.GLOBAL);
        settingKey.setGlobal(false);
      } //write global value
      else {
        this.getSettingsMap(ESettingLevel.GLOBAL).setSetting(settingKey,
            settingKey.convertToString(newValue));
        dirtyLevels.add(ESettingLevel.GLOBAL);
        settingKey.setGlobal(true);
      }
    } //if new value is the global value remove it from the lower level
    else if (Objects.equals(newValue, globalValue)) {
      // Example: a USER key with global "5" and user "7"; setSetting(5) finds oldValue 7 and
      // globalValue 5, so the user entry is removed and the key inherits the global value.
      this.getSettingsMap(settingKey.getLevel()).removeSetting(settingKey);
      dirtyLevels.add(settingKey.getLevel());
      settingKey.setGlobal(true);

      //the global value equals the default value, so remove the setting from global level
      if (Objects.equals(globalValue, defaultValue)) {
        // When the inherited global value is just the default, the global entry is dropped as
        // well, so the key resolves to null and callers use the default.
        this.getSettingsMap(ESettingLevel.GLOBAL).removeSetting(settingKey);
        dirtyLevels.add(ESettingLevel.GLOBAL);
        settingKey.setGlobal(false);
      }
    } //if globalValue is null and new value is default value, then remove it
    //from the non global settings
    else if (this.getSettingsMap(ESettingLevel.GLOBAL).getSetting(settingKey) == null && Objects.
        equals(newValue, defaultValue)) {

      // With no global entry, storing the default explicitly is unnecessary, so the own-level
      // entry is removed instead.
      this.getSettingsMap(settingKey.getLevel()).removeSetting(settingKey);
      dirtyLevels.add(settingKey.getLevel());
      settingKey.setGlobal(false);
    } //otherwise it is a specific local value
    else {
      // The value differs from both the global value and the default, so it is stored at the key's
      // own level and overrides the global one.
      this.getSettingsMap(settingKey.getLevel()).setSetting(settingKey,
          settingKey.convertToString(newValue));
      dirtyLevels.add(settingKey.getLevel());
      settingKey.setGlobal(false);
    }

    // The value is re-read after the change so the event reports the value that now resolves, with
    // defaults in place of null.
    final T currentValue = this.getSetting(settingKey);
    this.fireSettingUpdate(settingKey, oldValue == null ? settingKey.
        getDefaultValue() : oldValue,
        currentValue == null ? settingKey.
            getDefaultValue() : currentValue);

  }

  /**
   * Moves the key's own-level value, or its default when none is stored, into the global map and
   * removes the local entry. For example, a device entry "8" becomes global "8". When there is
   * neither a value nor a default, nothing changes. No update event is fired here.
   */
  @Override
  public final <T> void elevate(ISettingKey<T> settingKey) {

    if (settingKey.getLevel() == ESettingLevel.BOOTSTRAP) {
      throw new IllegalArgumentException("Bootstrap settings are not stored in the database!");
    }

    if (!settingKey.supportsGlobalLevel()) {
      throw new UnsupportedOperationException("Only device and user settings can be elevated!");
    }

    final SettingsMap settingsMap = this.getSettingsMap(settingKey.getLevel());

    String value = settingsMap.getSetting(settingKey);

    //set to default if null
    if (value == null && settingKey.getDefaultValue() != null) {
      value = settingKey.convertToString(settingKey.getDefaultValue());
    }
    //if there is still no value, then do nothing
    if (value == null) {
      return;
    }

    //remove from local and add to global
    settingsMap.removeSetting(settingKey);
    this.getSettingsMap(ESettingLevel.GLOBAL).setSetting(settingKey, value);

    // Both levels are marked dirty so that persist writes the removal and the new global entry.
    dirtyLevels.addAll(Arrays.asList(ESettingLevel.GLOBAL, settingKey.getLevel()));
    settingKey.setGlobal(true);
  }

  /**
   * True only when the key's own level has no entry and the global map has one, meaning the value
   * is inherited.
   */
  @Override
  public <T> boolean isGlobal(ISettingKey<T> settingKey) {

    //only device and user settings can inherit a global value
    if (settingKey.getLevel() == ESettingLevel.BOOTSTRAP
        || settingKey.getLevel() == ESettingLevel.GLOBAL) {
      return false;
    }

    final SettingsMap nonGlobalMap;
    switch (settingKey.getLevel()) {
      case DEVICE:
        nonGlobalMap = this.getSettingsMap(ESettingLevel.DEVICE);
        break;
      case USER:
        nonGlobalMap = this.getSettingsMap(ESettingLevel.USER);
        break;
      default:
        throw new IllegalStateException("Unknown setting key level: " + settingKey.getLevel());
    }

    return !nonGlobalMap.getSettingKeys().contains(settingKey)
        && this.getSettingsMap(ESettingLevel.GLOBAL).getSettingKeys().contains(settingKey);
  }

  /**
   * Returns null when neither the key's own level nor the global map holds a value, leaving
   * callers to apply the default. For a GLOBAL key only the global map is consulted.
   */
  @Override
  public final <T> T getSetting(
      final ISettingKey<T> settingKey) {

    ESettingLevel level = settingKey.getLevel();

    if (level == ESettingLevel.BOOTSTRAP) {
      throw new IllegalArgumentException("Bootstrap settings are not stored in the database!");
    }

    //get specific settings
    if (level == ESettingLevel.DEVICE || level == ESettingLevel.USER) {
      String setting = this.getSettingsMap(level).getSetting(settingKey);

      if (setting != null) {
        return settingKey.convertToObject(setting);
      }
    }

    String setting = this.getSettingsMap(ESettingLevel.GLOBAL).getSetting(settingKey);

    if (setting != null) {
      return settingKey.convertToObject(setting);
    }

    return null;
  }

  /**
   * Each dirty map is stamped with the current time as its version before it is stored. If a store
   * throws, the clear at the end is not reached, so the dirty levels stay marked. A dirty USER
   * level while nobody is logged in makes getUserId throw.
   */
  @Override
  public final void persist() throws IOException {

    if (dirtyLevels.contains(ESettingLevel.DEVICE)) {
      this.cache.get(ESettingLevel.DEVICE).setVersion(System.currentTimeMillis());
      this.service.storeDeviceSettings(this.cache.get(ESettingLevel.DEVICE), this.getDeviceId());
    }

    if (dirtyLevels.contains(ESettingLevel.USER)) {
      this.cache.get(ESettingLevel.USER).setVersion(System.currentTimeMillis());
      this.service.storeUserSettings(this.cache.get(ESettingLevel.USER), this.getUserId());
    }

    if (dirtyLevels.contains(ESettingLevel.GLOBAL)) {
      cache.get(ESettingLevel.GLOBAL).setVersion(System.currentTimeMillis());
      this.service.storeGlobalSettings(cache.get(ESettingLevel.GLOBAL));
    }

    this.dirtyLevels.clear();
  }

  @Nonnull
  private SettingsMap getSettingsMap(final ESettingLevel level) {

    switch (level) {
      case DEVICE:
        return this.cache.get(ESettingLevel.DEVICE);
      case USER:
        return this.cache.get(ESettingLevel.USER);
      case GLOBAL:
        return this.cache.get(ESettingLevel.GLOBAL);
      default:
        throw new IllegalArgumentException(
            "[" + level + "] is neither locally cached nor stored in the database!");
    }
  }

  /**
   * The host name takes precedence, so the device id property is used only when getHostName
   * returns null.
   */
  private String getDeviceId() {
    final String hostname = this.getHostName();

    if (hostname != null) {
      return hostname;
    }
    return this.deviceIdProperty.get();
  }

  /**
   * @return Returns the hostname of this machine, or null if none can be retrieved. Defaults to
   * 'CLIENTNAME' environment variable.
   */
  protected String getHostName() {
    // Protected so that a subclass can supply the host name from another source.
    return System.getenv("CLIENTNAME");
  }

  private String getUserId() {
    ISecuritySubject securitySubject = ServiceLookup.lookup(ISecuritySubject.class);
    if (securitySubject.isAuthenticated()) {
      return securitySubject.getPrincipal();
    }
    throw new IllegalStateException("Cannot access user settings while no user is logged in!");
  }

  /**
   * Captures the effective values of every key found in either the old or the new user map before
   * swapping them. It then fires one update per key, with the new value read after the swap.
   */
  private void reloadUserSettings() {
    SettingsMap oldMap = this.cache.get(ESettingLevel.USER);
    SettingsMap newMap = this.service.loadUserSettings(this.getUserId());
    // A null map is rejected before anything changes, so the cache keeps the old map.
    Objects.requireNonNull(newMap, "New user settings map cannot be null");
    Map<ISettingKey<Object>, Object> oldChangedSettings = new HashMap<>();

    for (ISettingKey<Object> oldKey : oldMap.getSettingKeys()) {
      oldChangedSettings.put(oldKey, this.getSetting(oldKey));
    }
    for (ISettingKey<Object> newKey : newMap.getSettingKeys()) {
      oldChangedSettings.put(newKey, this.getSetting(newKey));
    }
    // The swap must come after the snapshot; otherwise the old values would already resolve
    // against the new map.
    this.cache.put(ESettingLevel.USER, newMap);
    for (ISettingKey<Object> key : oldChangedSettings.keySet()) {
      Object oldValue = oldChangedSettings.get(key) == null ? key.getDefaultValue()
          : oldChangedSettings.get(key);
      Object newValue = key.get() == null ? key.getDefaultValue() : key.get();

      this.fireSettingUpdate(key, oldValue, newValue);
    }
  }

  /**
   * Same snapshot, swap and notify steps as reloadUserSettings, applied to the device map under
   * the current device id.
   */
  private void reloadDeviceSettings() {
    SettingsMap oldMap = this.cache.get(ESettingLevel.DEVICE);
    SettingsMap newMap = this.service.loadDeviceSettings(this.getDeviceId());
    Objects.requireNonNull(newMap, "New device settings map cannot be null");
    Map<ISettingKey<Object>, Object> oldChangedSettings = new HashMap<>();

    for (ISettingKey<Object> oldKey : oldMap.getSettingKeys()) {
      oldChangedSettings.put(oldKey, this.getSetting(oldKey));
    }
    for (ISettingKey<Object> newKey : newMap.getSettingKeys()) {
      oldChangedSettings.put(newKey, this.getSetting(newKey));
    }
    this.cache.put(ESettingLevel.DEVICE, newMap);
    for (ISettingKey<Object> key : oldChangedSettings.keySet()) {
      Object oldValue = oldChangedSettings.get(key) == null ? key.getDefaultValue()
          : oldChangedSettings.get(key);
      Object newValue = key.get() == null ? key.getDefaultValue() : key.get();

      this.fireSettingUpdate(key, oldValue, newValue);
    }
  }

  /**
   * Same steps for the global map; only keys present in the old or new global map are notified.
   */
  private void reloadGlobalSettings() {
    SettingsMap oldMap = this.cache.get(ESettingLevel.GLOBAL);
    SettingsMap newMap = this.service.loadGlobalSettings();
    Objects.requireNonNull(newMap, "New global settings map cannot be null");
    Map<ISettingKey<Object>, Object> oldChangedSettings = new HashMap<>();

    for (ISettingKey<Object> oldKey : oldMap.getSettingKeys()) {
      oldChangedSettings.put(oldKey, this.getSetting(oldKey));
    }
    for (ISettingKey<Object> newKey : newMap.getSettingKeys()) {
      oldChangedSettings.put(newKey, this.getSetting(newKey));
    }
    this.cache.put(ESettingLevel.GLOBAL, newMap);
    for (ISettingKey<Object> key : oldChangedSettings.keySet()) {
      Object oldValue = oldChangedSettings.get(key) == null ? key.getDefaultValue()
          : oldChangedSettings.get(key);
      Object newValue = key.get() == null ? key.getDefaultValue() : key.get();

      this.fireSettingUpdate(key, oldValue, newValue);
    }
  }

  /**
   * Registered in the constructor. Each successful authentication reloads the user map for the new
   * principal.
   */
  class UserChangedObserver extends SecurityAdapter {

    public void onSuccess(AuthenticationInfo info) {
      CachedSettings.this.reloadUserSettings();
    }
  }

}

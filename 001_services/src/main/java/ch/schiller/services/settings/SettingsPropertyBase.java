/*
 * A JavaFX ObjectProperty whose value lives in an ISettings store rather than in a field. get
 * reads the store through this key and falls back to the default, and set writes to the store. The
 * store's callbacks reach this property through settingChangeListener, which feeds
 * fireValueChangedEvent and through it the property's own invalidation and change listener lists.
 * Replacing the store in settingsProperty moves that callback to the new store and fires one event
 * from the old value to the new. Subclasses supply convertToObject and convertToString.
 */
package ch.schiller.services.settings;

import ch.schiller.commons.I18N;
import ch.schiller.settings.model.ESettingLevel;
import ch.schiller.settings.model.ISettingKey;
import ch.schiller.settings.model.ISettingKeyProvider;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public abstract class SettingsPropertyBase<T> extends ObjectProperty<T> implements ISettingKey<T> {

    private final ObjectProperty<ISettings> settings = new SimpleObjectProperty<>();
    private final BooleanProperty global = new SimpleBooleanProperty();

    private final ESettingLevel level;
    private final Class<? extends ISettingKeyProvider> settingProviderClass;
    private final String settingsKey;
    private final T defaultValue;
    private final List<InvalidationListener> invalidationListeners = new LinkedList<>();
    private final List<ChangeListener<? super T>> changeListeners = new LinkedList<>();
    /**
     * One fixed instance, so that a store switch and destroy can remove exactly the listener that
     * was added.
     */
    private final ISettingChangeListener<T> settingChangeListener = (settingKey, oldValue, newValue) ->
            fireValueChangedEvent(oldValue, newValue);
    private final boolean needsRestart;

    public SettingsPropertyBase(
            ESettingLevel level,
            Class<? extends ISettingKeyProvider> settingProviderClass,
            String settingsKey,
            boolean needsRestart,
            @Nullable T defaultValue) {
        this.level = Objects.requireNonNull(level, "Settings level must not be null");
        this.settingsKey = Objects.requireNonNull(settingsKey, "Settings key must not be null");
        this.settingProviderClass = Objects.requireNonNull(settingProviderClass, "Settings provider class must not be null");
        this.defaultValue = defaultValue;
        // The flag starts true only for GLOBAL level; setGlobal may change it later.
        this.global.set(level == ESettingLevel.GLOBAL);
        this.needsRestart = needsRestart;

        // Setup listening for setting changes
        this.settings.addListener((observable, oldSettings, newSettings) -> {
            T oldValue = null;
            if (oldSettings != null) {
                // Deregistering first means the old store no longer reaches this property once it
                // has been replaced.
                oldSettings.removeSettingChangeListener(this, settingChangeListener);
                oldValue = oldSettings.getSetting(this);
            }
            T newValue = null;
            if (newSettings != null) {
                newSettings.addSettingChangeListener(this, settingChangeListener);
                newValue = newSettings.getSetting(this);
            }
            // A missing store value counts as the default, as get() returns it.
            fireValueChangedEvent(oldValue != null ? oldValue : defaultValue, newValue != null ? newValue : defaultValue);
        });
    }

    ObjectProperty<ISettings> settingsProperty() {
        return settings;
    }

    public void destroy() {
        // settings is unbound but keeps its store, so the callback is removed from that store
        // explicitly below. After this the property notifies no one.
        this.settings.unbind();
        this.invalidationListeners.clear();
        this.changeListeners.clear();
        if (this.settings.get() != null) {
            this.settings.get().removeSettingChangeListener(this, settingChangeListener);
        }
    }

    private void fireValueChangedEvent(T oldValue, T newValue) {
        // Equal values, including two nulls, notify no one. The lists are copied before iterating,
        // so a listener may add or remove listeners during notification without a
        // ConcurrentModificationException.
        if (Objects.equals(oldValue, newValue)) {
            return;
        }
        final var copiedListeners = new LinkedList<InvalidationListener>(invalidationListeners);
        for (var listener : copiedListeners) {
            listener.invalidated(this);
        }
        if (!changeListeners.isEmpty()) {
            new ArrayList<>(changeListeners).forEach(listener -> listener.changed(this, oldValue, newValue));
        }
    }

    @Override
    @Nullable
    public final T get() {
        // With no store attached, or a null from the store, the default is returned; for example,
        // an unattached property with default 5 reads 5.
        final T settingValue = settings.get() != null ? settings.get().getSetting(this) : null;
        return settingValue == null ? defaultValue : settingValue;
    }

    @Override
    public final void set(@Nullable T value) {
        // This needs a store to be attached. Listeners learn of the change only through the
        // store's callback, never from this method.
        settings.get().setSetting(this, value);
    }

    @Override
    public void addListener(InvalidationListener listener) {
        invalidationListeners.add(listener);
    }

    @Override
    public void removeListener(InvalidationListener listener) {
        invalidationListeners.remove(listener);
    }

    @Override
    public void addListener(ChangeListener<? super T> listener) {
        changeListeners.add(listener);
    }

    @Override
    public void removeListener(ChangeListener<? super T> listener) {
        changeListeners.remove(listener);
    }

    @Override
    public Object getBean() {
        // The bean reported to JavaFX is the store property, not this object.
        return this.settings;
    }

    @Override
    public String getName() {
        return getKeyName();
    }

    public boolean needsRestart() {
        return needsRestart;
    }

    @Override
    public boolean supportsGlobalLevel() {
        // Only device and user settings levels allow global settings.
        switch (getLevel()) {
            case DEVICE:
            case USER:
                return true;
            case GLOBAL:
            default:
                return false;
        }
    }

    @Override
    public String getKeyName() {
        return this.settingsKey;
    }

    @Override
    public ESettingLevel getLevel() {
        return this.level;
    }

    public String getDisplayName() {
        return getDisplayName(Locale.getDefault());
    }

    public String getDisplayName(Locale locale) {
        // The translation key is the setting key plus ".settingname"; for example, key timeout
        // becomes timeout.settingname. It is looked up with the provider class and the given
        // locale.
        return I18N.translate(settingProviderClass, getKeyName() + ".settingname", locale);
    }

    public Class<? extends ISettingKeyProvider> getSettingProviderClass() {
        return settingProviderClass;
    }

    @Override
    public void bind(ObservableValue<? extends T> observable) {
        // Only one-way binding is refused here, and isBound reports false accordingly.
        throw new UnsupportedOperationException("Only bidirectional binding supported");
    }

    @Override
    public void unbind() {
        throw new UnsupportedOperationException("Only bidirectional binding supported");
    }

    @Override
    public boolean isBound() {
        return false;
    }

    @Override
    public T getDefaultValue() {
        return defaultValue;
    }

    public ReadOnlyBooleanProperty globalProperty() {
        return global;
    }

    @Override
    public void setGlobal(boolean global) {
        // Changes only this flag, which is observable through globalProperty; nothing is written
        // to the store here.
        this.global.set(global);
    }
}

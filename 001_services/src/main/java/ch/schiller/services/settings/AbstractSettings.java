/*
 * Keeps a synchronized registry of setting change listeners, each paired with a setting key or
 * with null to hear every key, and lets subclasses notify them through fireSettingUpdate. Removal
 * matches on key equality and listener identity, so the same key and listener instance used to add
 * must be passed back.
 */
package ch.schiller.services.settings;

import ch.schiller.commons.ImmutablePair;
import ch.schiller.settings.model.ISettingKey;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public abstract class AbstractSettings implements ISettings {
    /** List of settings listeners */
    private final List<ImmutablePair<ISettingKey, ISettingChangeListener>> listeners = Collections.synchronizedList(new LinkedList<>());

    @Override
    public final void addSettingChangeListener(ISettingChangeListener<Object> settingChangeListener) {
        // A null key makes the listener receive updates for every setting.
        addSettingChangeListener(null, settingChangeListener);
    }

    @Override
    public final <T> void addSettingChangeListener(ISettingKey<T> settingKey, ISettingChangeListener<T> settingChangeListener) {
        listeners.add(new ImmutablePair<>(settingKey, settingChangeListener));
    }

    @Override
    public final void removeSettingChangeListener(ISettingChangeListener<Object> settingChangeListener) {
        removeSettingChangeListener(null, settingChangeListener);
    }

    @Override
    public final <T> void removeSettingChangeListener(ISettingKey<T> settingKey, ISettingChangeListener<T> settingChangeListener) {
        listeners.removeIf(e -> Objects.equals(e.getKey(), settingKey) && e.getValue() == settingChangeListener);
    }

    /**
     * Fire an update to all registered binding change listeners.
     *
     * @param <T> Value type of the updated setting.
     * @param settingKey Key of the updated setting
     * @param oldValue Previous setting value
     * @param newValue Updated setting value.
     */
    protected final <T> void fireSettingUpdate(ISettingKey<T> settingKey, T oldValue, T newValue) {
        // Equal old and new values, including both null, notify nobody.
        if(Objects.equals(oldValue, newValue)) { return; }

        final List<ISettingChangeListener> listenersCopy;
        // Streaming a synchronized list needs its own lock; copying the matches first lets
        // listeners run outside the lock, so one may add or remove listeners without a
        // ConcurrentModificationException.
        synchronized (listeners) {
            listenersCopy = listeners.stream()
                    .filter(e -> e.getKey() == null || Objects.equals(e.getKey(), settingKey))
                    .map(ImmutablePair::getValue)
                    .collect(Collectors.toList());
        }
        listenersCopy.forEach(listener -> listener.settingChanged(settingKey, oldValue, newValue));
    }
}

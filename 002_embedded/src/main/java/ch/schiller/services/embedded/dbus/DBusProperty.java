/*
 * Caches a value read through a getter callback keyed by the property name, writes through a
 * setter callback, and notifies its own listener lists when the value changes. get() reads lazily
 * while the cache is marked invalid, set() writes and then updates the cache, and
 * setFromChangeEvent() updates the cache from an incoming signal without any callback. Listeners
 * are notified only when old and new values differ by Objects.equals. Binding is not supported.
 */
package ch.schiller.services.embedded.dbus;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import org.freedesktop.dbus.DBusPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Property observing DBUS and allows to access and change properties.
 */
public final class DBusProperty<T> extends ObjectProperty<T> {

    private static final Logger LOG = LoggerFactory.getLogger(DBusProperty.class);

    private final DBusPath objectPath;
    private final String propertyName;
    private final Function<String, T> getCallback;
    private final BiConsumer<String, T> setCallback;
    private final List<InvalidationListener> invalidationListeners = new LinkedList<>();
    private final List<ChangeListener<? super T>> changeListeners = new LinkedList<>();

    private T cachedValue;
    /**
     * Starts true so the first get() reads through the getter callback.
     */
    private boolean invalidated = true;

    public DBusProperty(DBusPath objectPath, String propertyName, Function<String, T> getCallback, BiConsumer<String, T> setCallback) {
        this.objectPath = objectPath;
        this.propertyName = propertyName;
        this.getCallback = getCallback;
        this.setCallback = setCallback;
    }

    public String getPropertyName() {
        return propertyName;
    }

    @Override
    public T get() {
        // Once a read succeeds, later calls return the cached value with no callback until
        // setFromChangeEvent() replaces it.
        if (invalidated) {
            try {
                cachedValue = getCallback.apply(propertyName);
                invalidated = false;
            } catch (Exception ex) {
                LOG.warn("Error while getting property {} for object {}: {}", propertyName, objectPath, ex.getMessage());
                cachedValue = null;
                invalidated = true;
            }
        }
        return cachedValue;
    }

    @Override
    public void set(T value) {
        try {
            // Read before writing so listeners get the previous value; this may itself call the
            // getter if the cache is invalid.
            T oldValue = get();
            setCallback.accept(propertyName, value);
            cachedValue = value;
            fireValueChangedEvent(oldValue, value);
        } catch (Exception ex) {
            // Failures from either the read or the setter are logged and swallowed. If the setter
            // throws, the cache is unchanged and no event fires.
            LOG.warn("Error while getting property {} for object {}: {}", propertyName, objectPath, ex.getMessage());
        }
    }

    /**
     * Sets the new value without DBUS call because it results from a PropertyChange Signal.
     *
     * @param value new value (normally same as passed from change signal)
     */
    public void setFromChangeEvent(T value) {
        // No bus read or write happens here because the change signal already reflects the remote
        // state; the cache is overwritten directly, a value never read counting as null before.
        T oldValue = invalidated ? null : cachedValue;
        // Marks the cache valid, so a following get() returns this value without calling the
        // getter.
        cachedValue = value;
        invalidated = false;
        fireValueChangedEvent(oldValue, value);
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
    public void bind(ObservableValue<? extends T> observable) {
        // Binding is refused because values come only from the bus or explicit set() calls.
        throw new UnsupportedOperationException();
    }

    @Override
    public void unbind() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isBound() {
        return false;
    }

    @Override
    public Object getBean() {
        // The bean is the object path as a string, not an object.
        return objectPath.getPath();
    }

    @Override
    public String getName() {
        // For example, path "/a/b" and property "Foo" give "/a/b.Foo".
        return objectPath.getPath() + "." + getPropertyName();
    }

    private void fireValueChangedEvent(T oldValue, T newValue) {
        // Equal values, including both null, fire nothing, so repeated identical signals stay
        // silent.
        if (Objects.equals(oldValue, newValue)) {
            return;
        }
        // The lists are copied so a listener can add or remove listeners during notification.
        // Invalidation listeners always run before change listeners.
        List<InvalidationListener> copiedListeners = new LinkedList<>(invalidationListeners);
        for (InvalidationListener listener : copiedListeners) {
            listener.invalidated(this);
        }
        if (!changeListeners.isEmpty()) {
            new ArrayList<>(changeListeners).forEach(listener -> listener.changed(this, oldValue, newValue));
        }
    }
}

package ch.schiller.services.embedded.net;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/** Setting providers as the application's settings give them: each getter answers its own property (null until set). */
final class SettingProviders {

    private SettingProviders() {
    }

    /**
     * Every method answers one property per method name, created on first call, so a getter always
     * returns the same property. Arguments are ignored.
     */
    static <T> T of(final Class<T> type) {
        final Map<String, ObjectProperty<Object>> properties = new HashMap<>();
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> properties.computeIfAbsent(method.getName(), name -> new SimpleObjectProperty<>())));
    }

    /** The setting as the settings store changes it. */
    @SuppressWarnings("unchecked")
    static <T> ObjectProperty<T> writable(final ReadOnlyObjectProperty<T> setting) {
        // The cast holds only for properties made by of(), which are SimpleObjectProperty.
        return (ObjectProperty<T>) setting;
    }
}

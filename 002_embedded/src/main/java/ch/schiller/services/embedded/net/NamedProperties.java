/*
 * Keeps a name-to-DBusProperty table for one D-Bus object path and routes incoming values to the
 * entries by name. Read-only entries throw UnsupportedOperationException when written. Writable
 * entries wrap the value in a Variant and pass the name and Variant to the given callback.
 * Registering the same name twice replaces the table entry, so later updates reach only the newest
 * property.
 */
package ch.schiller.services.embedded.net;

import ch.schiller.services.embedded.dbus.DBusProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;

import org.freedesktop.dbus.DBusPath;
import org.freedesktop.dbus.types.Variant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class NamedProperties {
	private static final Logger LOG = LoggerFactory.getLogger(NamedProperties.class);
	private final Map<String, DBusProperty<?>> properties = new HashMap<>();
	private final DBusPath objectPath;

	public NamedProperties(final DBusPath objectPath) {
		this.objectPath = objectPath;
	}

	<T> ReadOnlyObjectProperty<T> registerProperty(final String name) {
		DBusProperty<T> property = new DBusProperty<>(this.objectPath, name, k -> null, (k, v) -> {
			throw new UnsupportedOperationException("ReadOnly: " + this.objectPath + "." + name);
		});
		this.properties.put(name, property);
		return property;
	}

	<T> ObjectProperty<T> registerWritableProperty(final String name, final BiConsumer<String, Variant<T>> writeCallback) {
		final DBusProperty<T> property = new DBusProperty<T>(this.objectPath, name, k -> null, (k, v) -> writeCallback.accept(k,
				new Variant<T>(v)));
		this.properties.put(name, property);
		return property;
	}

	void updateProperty(final String name, final Variant<?> value) {
		final DBusProperty property = this.properties.get(name);
		if (property != null) {
			// A raw type is used because the value type is known only at runtime; the value is
			// unwrapped from its Variant before it is applied.
			property.setFromChangeEvent(value.getValue());
		} else {
			// Names that were never registered are ignored apart from this debug log line.
			LOG.debug("Property not handled: {} -> {}", name, value);
		}
	}

	void updateProperties(final Map<CharSequence, Variant<?>> properties) {
		// D-Bus keys arrive as CharSequence and are converted with toString to match the String
		// keys of the table.
		properties.forEach((key, value) -> updateProperty(key.toString(), value));
	}
}

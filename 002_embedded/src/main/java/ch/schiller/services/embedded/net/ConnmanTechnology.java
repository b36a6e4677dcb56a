/*
 * Wraps one connman technology object on D-Bus and exposes its settings as JavaFX properties. The
 * constructor builds a remote proxy for the given path and registers each named property with a
 * NamedProperties table; the writable ones send their writes to the remote SetProperty call. It
 * then seeds the values from the supplied property map and installs a handler that routes each
 * PropertyChanged signal to the property of the same name. destroy removes that handler again, so
 * the constructor and destroy form a pair.
 */
package ch.schiller.services.embedded.net;

import ch.schiller.services.embedded.dbus.FilteredSignalHandler;
import ch.schiller.services.embedded.net.dbus.DConnmanTechnology;

import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;

import org.freedesktop.dbus.DBusPath;
import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.types.Variant;

public final class ConnmanTechnology {
	private final DBusConnection dbusConn;
	private final DBusPath technologyPath;
	private final DConnmanTechnology technologyAPI;
	private final NamedProperties propertyHandler;

	private final ObjectProperty<Boolean> powered;
	private final ReadOnlyObjectProperty<Boolean> connected;
	private final ReadOnlyObjectProperty<String> name;
	private final ReadOnlyObjectProperty<String> type;
	private final ObjectProperty<Boolean> tethering;
	private final ObjectProperty<String> tetheringIdentifier;
	private final ObjectProperty<String> tetheringPassphrase;

	private final FilteredSignalHandler<DConnmanTechnology.PropertyChanged> propertyChangeHandler;

	public ConnmanTechnology(final DBusConnection dbusConn, final DBusPath technologyPath, final Map<CharSequence, Variant<?>> properties)
			throws DBusException {
		this.dbusConn = dbusConn;
		this.technologyPath = technologyPath;
		// The proxy is bound to the connman bus name held by ConnmanManager and to this
		// technology's object path, so Scan and SetProperty act on this one technology only.
		this.technologyAPI = dbusConn.getRemoteObject(ConnmanManager.BUSNAME, technologyPath.getPath(), DConnmanTechnology.class);
		this.propertyHandler = new NamedProperties(technologyPath);

		this.powered = propertyHandler.registerWritableProperty("Powered", this.technologyAPI::SetProperty);
		this.connected = propertyHandler.registerProperty("Connected");
		this.name = propertyHandler.registerProperty("Name");
		this.type = propertyHandler.registerProperty("Type");

		this.tethering = propertyHandler.registerWritableProperty("Tethering", this.technologyAPI::SetProperty);
		this.tetheringIdentifier = propertyHandler.registerWritableProperty("TetheringIdentifier", this.technologyAPI::SetProperty);
		this.tetheringPassphrase = propertyHandler.registerWritableProperty("TetheringPassphrase", this.technologyAPI::SetProperty);

		// Initial values are applied before the signal handler exists. Keys in the map without a
		// registered property are only logged at debug level by NamedProperties.
		this.propertyHandler.updateProperties(properties);
		// From here on, every PropertyChanged signal for this proxy is unwrapped into a name and a
		// Variant and passed to the same update path used for the initial map.
		this.propertyChangeHandler = FilteredSignalHandler.installFXHandler(dbusConn, DConnmanTechnology.PropertyChanged.class,
				this.technologyAPI, s -> this.propertyHandler.updateProperty(s.getPropertyName(), s.getPropertyValue()));
	}

	public void scan() {
		this.technologyAPI.Scan();
	}

	public DBusPath getTechnologyPath() {
		return this.technologyPath;
	}

	public ObjectProperty<Boolean> poweredProperty() {
		return this.powered;
	}

	/**
	 * Unboxes the property value, so it throws NullPointerException while the property holds null;
	 * isConnected behaves the same way.
	 */
	public boolean isPowered() {
		return this.powered.get();
	}

	public ReadOnlyObjectProperty<Boolean> connectedProperty() {
		return this.connected;
	}

	public boolean isConnected() {
		return this.connected.get();
	}

	public ReadOnlyObjectProperty<String> nameProperty() {
		return this.name;
	}

	public ReadOnlyObjectProperty<String> typeProperty() {
		return this.type;
	}

	public ObjectProperty<Boolean> tetheringProperty() {
		return this.tethering;
	}

	public ObjectProperty<String> tetheringIdentifierProperty() {
		return this.tetheringIdentifier;
	}

	public ObjectProperty<String> tetheringPassphraseProperty() {
		return this.tetheringPassphrase;
	}

	/**
	 * Removes exactly the handler installed by the constructor. Until this runs, the shared
	 * connection keeps delivering signals into this object's properties.
	 */
	public void destroy() throws DBusException {
		this.dbusConn.removeSigHandler(DConnmanTechnology.PropertyChanged.class, this.technologyAPI, this.propertyChangeHandler);
	}

	@Override
	public String toString() {
		return "ConnmanTechnology{" + "name=" + this.name.get() + ",powered=" + this.powered.get() + ", connected="
				+ this.connected.get() + ", type=" + this.type.get() + ", tethering=" + this.tethering.get()
				+ ", tetheringIdentifier=" + this.tetheringIdentifier.get() + ", tetheringPassphrase="
				+ this.tetheringPassphrase.get() + '}';
	}
}

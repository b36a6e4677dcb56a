/*
 * Declares the dbus-java proxy for one ConnMan technology object, with a property write and a Scan
 * call. Its PropertyChanged signal passes the name and Variant value to DBusSignal in argument
 * order and then keeps them for the getters.
 */
package ch.schiller.services.embedded.net.dbus;

import org.freedesktop.dbus.annotations.DBusInterfaceName;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.interfaces.DBusInterface;
import org.freedesktop.dbus.messages.DBusSignal;
import org.freedesktop.dbus.types.Variant;

@DBusInterfaceName("net.connman.Technology")
public interface DConnmanTechnology extends DBusInterface {
	public void SetProperty(String name, Variant<?> value);
	public void Scan();

	public static class PropertyChanged extends DBusSignal {
		private final String name;
		private final Variant<?> value;
		
		public PropertyChanged(String path, String name, Variant<?> value) throws DBusException {
			super(path, name, value);
	
			this.name = name;
			this.value = value;
		}
		
		public String getPropertyName() {
			return name;
		}

		public Variant<?> getPropertyValue() {
			return value;
		}
	}
}

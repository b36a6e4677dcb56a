/*
 * Declares the dbus-java proxy for one ConnMan service object: property writes and clears, plus
 * Connect, Disconnect and Remove calls. Its PropertyChanged signal carries one property name and
 * its new Variant value, which the constructor passes to DBusSignal before keeping them for the
 * getters.
 */
package ch.schiller.services.embedded.net.dbus;

import org.freedesktop.dbus.annotations.DBusInterfaceName;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.interfaces.DBusInterface;
import org.freedesktop.dbus.messages.DBusSignal;
import org.freedesktop.dbus.types.Variant;

@DBusInterfaceName("net.connman.Service")
public interface DConnmanService extends DBusInterface {
	public void SetProperty(String name, Variant<?> value);
	public void ClearProperty(String name);
	
	public void Connect();
	public void Disconnect();
	public void Remove();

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

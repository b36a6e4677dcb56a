/*
 * Declares the dbus-java proxy for the root wpa_supplicant object, which creates, removes and
 * looks up per-device interface objects. It also declares the signals that report an interface
 * being added or removed and changes to the root object's properties.
 */
package ch.schiller.services.embedded.net.dbus;

import java.util.Map;

import org.freedesktop.dbus.DBusPath;
import org.freedesktop.dbus.annotations.DBusInterfaceName;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.interfaces.DBusInterface;
import org.freedesktop.dbus.messages.DBusSignal;
import org.freedesktop.dbus.types.Variant;

/**
 * Static interface used to control WPA supplicant
 *
 */
@DBusInterfaceName("fi.w1.wpa_supplicant1")
public interface DSupplicant extends DBusInterface {
	/**
	 * The returned value is a proxy for the new interface object, and RemoveInterface takes such a
	 * proxy back.
	 */
	public DBusInterface CreateInterface(Map<CharSequence,Variant> properties);

	public void RemoveInterface(DBusInterface iface);

	public DBusInterface GetInterface(CharSequence interfaceName);

	public static class InterfaceAdded extends DBusSignal {
        /**
         * These signal classes expose their arguments as public final fields instead of getters;
         * path here is the interface object's path, not the sender's path.
         */
        public final DBusPath path;
        public final Map<CharSequence,Variant> properties;

		public InterfaceAdded(String path, DBusPath ifpath, Map<CharSequence,Variant> properties) throws DBusException {
			super(path, ifpath, properties);
			this.path = ifpath;
			this.properties = properties;
		}
	}

	public static class InterfaceRemoved extends DBusSignal {
        public final DBusPath path;

		public InterfaceRemoved(String path, DBusPath ifpath) throws DBusException {
			super(path, ifpath);
			this.path = ifpath;
		}
	}

    public static class PropertiesChanged extends DBusSignal
    {
        public final Map<CharSequence, Variant> properties;
        public PropertiesChanged(String path, Map<CharSequence, Variant> properties) throws DBusException
        {
            super(path, properties);
            this.properties = properties;
        }
    }
}

// Stand-in for the wpa_supplicant daemon's D-Bus interfaces (fi.w1.wpa_supplicant1 and its .Interface, .BSS, .Network): the members the project calls.
package fi.w1;

import java.util.Map;

import org.freedesktop.dbus.DBusPath;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.interfaces.DBusInterface;
import org.freedesktop.dbus.messages.DBusSignal;
import org.freedesktop.dbus.types.Variant;

/**
 * Named as in D-Bus (fi.w1.wpa_supplicant1$Interface is fi.w1.wpa_supplicant1.Interface) without
 * {@code @DBusInterfaceName}, for the reason given in {@code net.connman}. Properties are read and
 * written through org.freedesktop.DBus.Properties.
 */
public interface wpa_supplicant1 extends DBusInterface {

    DBusPath CreateInterface(Map<String, Variant<?>> args);

    void RemoveInterface(DBusPath path);

    class InterfaceAdded extends DBusSignal {
        public InterfaceAdded(final String path, final DBusPath interfacePath, final Map<String, Variant<?>> properties)
                throws DBusException {
            super(path, interfacePath, properties);
        }
    }

    class InterfaceRemoved extends DBusSignal {
        public InterfaceRemoved(final String path, final DBusPath interfacePath) throws DBusException {
            super(path, interfacePath);
        }
    }

    interface Interface extends DBusInterface {
        void Scan(Map<String, Variant<?>> args);

        void Disconnect();

        DBusPath AddNetwork(Map<String, Variant<?>> args);

        void RemoveNetwork(DBusPath network);

        void SelectNetwork(DBusPath network);

        void Reassociate();

        void Reattach();

        void Reconnect();

        class ScanDone extends DBusSignal {
            public ScanDone(final String path, final Boolean success) throws DBusException {
                super(path, success);
            }
        }

        class BSSAdded extends DBusSignal {
            public BSSAdded(final String path, final DBusPath bss, final Map<String, Variant<?>> properties) throws DBusException {
                super(path, bss, properties);
            }
        }

        class BSSRemoved extends DBusSignal {
            public BSSRemoved(final String path, final DBusPath bss) throws DBusException {
                super(path, bss);
            }
        }

        class NetworkAdded extends DBusSignal {
            public NetworkAdded(final String path, final DBusPath network, final Map<String, Variant<?>> properties)
                    throws DBusException {
                super(path, network, properties);
            }
        }

        class NetworkRemoved extends DBusSignal {
            public NetworkRemoved(final String path, final DBusPath network) throws DBusException {
                super(path, network);
            }
        }

        class NetworkSelected extends DBusSignal {
            public NetworkSelected(final String path, final DBusPath network) throws DBusException {
                super(path, network);
            }
        }
    }

    /** Has properties only. */
    interface BSS extends DBusInterface {
    }

    /** Has properties only. */
    interface Network extends DBusInterface {
    }
}

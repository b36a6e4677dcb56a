// Stand-in for the connman daemon's D-Bus interfaces (net.connman.Manager, .Service, .Technology): the members the project calls.
package net;

import java.util.List;
import java.util.Map;

import org.freedesktop.dbus.DBusPath;
import org.freedesktop.dbus.Struct;
import org.freedesktop.dbus.annotations.Position;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.interfaces.DBusInterface;
import org.freedesktop.dbus.messages.DBusSignal;
import org.freedesktop.dbus.types.Variant;

/**
 * The Java names give the D-Bus names (net.connman$Manager is net.connman.Manager) without
 * {@code @DBusInterfaceName}: dbus-java keeps one JVM-wide map from annotated D-Bus names to Java
 * classes, and an annotated interface exported here would make the project's connection build
 * these signal classes instead of its own.
 */
public final class connman {

    private connman() {
    }

    public interface Manager extends DBusInterface {
        List<PathWithProperties> GetServices();

        List<PathWithProperties> GetTechnologies();

        Map<String, Variant<?>> GetProperties();

        class PropertyChanged extends DBusSignal {
            public PropertyChanged(final String path, final String name, final Variant<?> value) throws DBusException {
                super(path, name, value);
            }
        }

        class ServicesChanged extends DBusSignal {
            public ServicesChanged(final String path, final List<PathWithProperties> changed, final List<DBusPath> removed)
                    throws DBusException {
                super(path, changed, removed);
            }
        }

        class TechnologyAdded extends DBusSignal {
            public TechnologyAdded(final String path, final DBusPath technology, final Map<String, Variant<?>> properties)
                    throws DBusException {
                super(path, technology, properties);
            }
        }

        class TechnologyRemoved extends DBusSignal {
            public TechnologyRemoved(final String path, final DBusPath technology) throws DBusException {
                super(path, technology);
            }
        }
    }

    public interface Service extends DBusInterface {
        void SetProperty(String name, Variant<?> value);

        void ClearProperty(String name);

        void Connect();

        void Disconnect();

        void Remove();

        class PropertyChanged extends DBusSignal {
            public PropertyChanged(final String path, final String name, final Variant<?> value) throws DBusException {
                super(path, name, value);
            }
        }
    }

    public interface Technology extends DBusInterface {
        void SetProperty(String name, Variant<?> value);

        void Scan();

        class PropertyChanged extends DBusSignal {
            public PropertyChanged(final String path, final String name, final Variant<?> value) throws DBusException {
                super(path, name, value);
            }
        }
    }

    /** One entry of GetServices, GetTechnologies and ServicesChanged: a(oa{sv}). */
    public static final class PathWithProperties extends Struct {
        @Position(0)
        public final DBusPath path;
        @Position(1)
        public final Map<String, Variant<?>> properties;

        public PathWithProperties(final DBusPath path, final Map<String, Variant<?>> properties) {
            this.path = path;
            this.properties = properties;
        }
    }
}

// Stand-in for the connman daemon: its manager, services and technologies with their properties and change signals.
package ch.schiller.stubs.dbus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.connman;

import org.freedesktop.dbus.DBusPath;
import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.exceptions.DBusExecutionException;
import org.freedesktop.dbus.messages.DBusSignal;
import org.freedesktop.dbus.types.Variant;

/**
 * Keeps connman's state: the manager (State, OfflineMode) at "/", the technologies at
 * /net/connman/technology/TYPE and the services at /net/connman/service/ID, and answers the
 * project's calls on them as connman does, emitting PropertyChanged, ServicesChanged,
 * TechnologyAdded and TechnologyRemoved. The test adds and changes services and technologies
 * through the public methods, which emit the same signals.
 */
public final class ConnmanDaemon {

    public static final String BUS_NAME = "net.connman";
    private static final String SERVICE_PATH = "/net/connman/service/";
    private static final String TECHNOLOGY_PATH = "/net/connman/technology/";

    private final DBusConnection connection;
    private final Map<String, Variant<?>> managerProperties = new LinkedHashMap<>();
    private final Map<String, Map<String, Variant<?>>> services = new LinkedHashMap<>();
    private final Map<String, Map<String, Variant<?>>> technologies = new LinkedHashMap<>();
    private final Map<String, Integer> scans = new HashMap<>();

    ConnmanDaemon(final DBusConnection connection) throws DBusException {
        this.connection = connection;
        connection.exportObject("/", new ManagerObject());
        reset();
    }

    /** Drops all services and technologies without signals, as a fresh start would. */
    synchronized void reset() {
        services.keySet().forEach(connection::unExportObject);
        technologies.keySet().forEach(connection::unExportObject);
        services.clear();
        technologies.clear();
        managerProperties.put("State", new Variant<>("idle"));
        managerProperties.put("OfflineMode", new Variant<>(false));
        scans.clear();
    }

    /** Adds the technology of the type (e.g. "wifi", "ethernet") and emits TechnologyAdded. */
    public synchronized void addTechnology(final String type, final boolean powered) {
        final String path = TECHNOLOGY_PATH + type;
        final Map<String, Variant<?>> properties = new LinkedHashMap<>();
        properties.put("Name", new Variant<>(type));
        properties.put("Type", new Variant<>(type));
        properties.put("Powered", new Variant<>(powered));
        properties.put("Connected", new Variant<>(false));
        properties.put("Tethering", new Variant<>(false));
        technologies.put(path, properties);
        export(path, new TechnologyObject(path));
        send(() -> new connman.Manager.TechnologyAdded("/", new DBusPath(path), new LinkedHashMap<>(properties)));
    }

    public synchronized void removeTechnology(final String type) {
        final String path = TECHNOLOGY_PATH + type;
        if (technologies.remove(path) != null) {
            connection.unExportObject(path);
            send(() -> new connman.Manager.TechnologyRemoved("/", new DBusPath(path)));
        }
    }

    /**
     * Adds a service and emits ServicesChanged.
     *
     * @param id         last part of the object path
     * @param properties connman's service properties (Type, Name, State, Strength as byte, Security
     *                   as list of strings, IPv4 and Ethernet as maps, Favorite, ...); State idle,
     *                   Favorite, AutoConnect and Immutable false unless given
     * @return the service's object path
     */
    public synchronized String addService(final String id, final Map<String, ?> properties) {
        final String path = SERVICE_PATH + id;
        final Map<String, Variant<?>> serviceProperties = new LinkedHashMap<>();
        serviceProperties.put("State", new Variant<>("idle"));
        serviceProperties.put("Favorite", new Variant<>(false));
        serviceProperties.put("AutoConnect", new Variant<>(false));
        serviceProperties.put("Immutable", new Variant<>(false));
        properties.forEach((name, value) -> serviceProperties.put(name, variant(value)));
        services.put(path, serviceProperties);
        export(path, new ServiceObject(path));
        sendServicesChanged(path, List.of());
        updateManagerState();
        return path;
    }

    public synchronized void removeService(final String path) {
        if (services.remove(path) != null) {
            connection.unExportObject(path);
            sendServicesChanged(null, List.of(new DBusPath(path)));
            updateManagerState();
        }
    }

    /** As connman: all services in order, with the properties of the added one only. */
    private void sendServicesChanged(final String added, final List<DBusPath> removed) {
        final List<connman.PathWithProperties> changed = new ArrayList<>();
        services.forEach((path, properties) -> changed.add(new connman.PathWithProperties(new DBusPath(path),
                path.equals(added) ? new LinkedHashMap<>(properties) : Map.of())));
        send(() -> new connman.Manager.ServicesChanged("/", changed, removed));
    }

    /** Changes a service property (plain value as in {@link #addService}) and emits PropertyChanged. */
    public synchronized void setServiceProperty(final String path, final String name, final Object value) {
        final Variant<?> variant = variant(value);
        services.get(path).put(name, variant);
        send(() -> new connman.Service.PropertyChanged(path, name, variant));
        if ("State".equals(name)) {
            updateManagerState();
        }
    }

    public synchronized Object serviceProperty(final String path, final String name) {
        final Variant<?> value = services.get(path).get(name);
        return value != null ? value.getValue() : null;
    }

    public synchronized void setTechnologyProperty(final String type, final String name, final Object value) {
        final String path = TECHNOLOGY_PATH + type;
        final Variant<?> variant = variant(value);
        technologies.get(path).put(name, variant);
        send(() -> new connman.Technology.PropertyChanged(path, name, variant));
    }

    public synchronized Object technologyProperty(final String type, final String name) {
        return technologies.get(TECHNOLOGY_PATH + type).get(name).getValue();
    }

    /** How often Scan was called on the technology of the type since the last reset. */
    public synchronized int scanCount(final String type) {
        return scans.getOrDefault(type, 0);
    }

    /** The manager's State follows the services: online or ready if one is, else idle. */
    private void updateManagerState() {
        String state = "idle";
        for (final Map<String, Variant<?>> properties : services.values()) {
            final Object serviceState = properties.get("State").getValue();
            if ("online".equals(serviceState)) {
                state = "online";
            } else if ("ready".equals(serviceState) && "idle".equals(state)) {
                state = "ready";
            }
        }
        if (!state.equals(managerProperties.get("State").getValue())) {
            final Variant<String> variant = new Variant<>(state);
            managerProperties.put("State", variant);
            send(() -> new connman.Manager.PropertyChanged("/", "State", variant));
        }
    }

    /** A list becomes a list of strings, a map (e.g. IPv4, Ethernet) a dictionary of variants. */
    private static Variant<?> variant(final Object value) {
        if (value instanceof Map) {
            final Map<String, Variant<?>> dictionary = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> dictionary.put(key.toString(), variant(item)));
            return new Variant<>(dictionary, "a{sv}");
        }
        return value instanceof List ? new Variant<>(value, "as") : new Variant<>(value);
    }

    private static DBusExecutionException error(final String name, final String message) {
        final DBusExecutionException error = new DBusExecutionException(message);
        error.setType("net.connman.Error." + name);
        return error;
    }

    private void export(final String path, final org.freedesktop.dbus.interfaces.DBusInterface object) {
        try {
            connection.exportObject(path, object);
        } catch (final DBusException ex) {
            throw new IllegalStateException("Cannot export " + path, ex);
        }
    }

    /** Signals are marshalled later on the sending thread, so they get copies of the changing maps. */
    private void send(final SignalFactory signal) {
        try {
            connection.sendMessage(signal.create());
        } catch (final DBusException ex) {
            throw new IllegalStateException("Cannot emit signal", ex);
        }
    }

    private interface SignalFactory {
        DBusSignal create() throws DBusException;
    }

    private final class ManagerObject implements connman.Manager {
        @Override
        public List<connman.PathWithProperties> GetServices() {
            return entries(services);
        }

        @Override
        public List<connman.PathWithProperties> GetTechnologies() {
            return entries(technologies);
        }

        @Override
        public Map<String, Variant<?>> GetProperties() {
            synchronized (ConnmanDaemon.this) {
                return new LinkedHashMap<>(managerProperties);
            }
        }

        private List<connman.PathWithProperties> entries(final Map<String, Map<String, Variant<?>>> objects) {
            synchronized (ConnmanDaemon.this) {
                final List<connman.PathWithProperties> entries = new ArrayList<>();
                objects.forEach((path, properties) -> entries.add(
                        new connman.PathWithProperties(new DBusPath(path), new LinkedHashMap<>(properties))));
                return entries;
            }
        }

        @Override
        public String getObjectPath() {
            return "/";
        }
    }

    private final class ServiceObject implements connman.Service {
        private final String path;

        ServiceObject(final String path) {
            this.path = path;
        }

        @Override
        public void SetProperty(final String name, final Variant<?> value) {
            // Only AutoConnect is accepted here. Connman's service also takes its configuration
            // properties, such as IPv4.Configuration and Nameservers.Configuration, which this
            // stub rejects with InvalidProperty.
            if (!"AutoConnect".equals(name)) {
                throw error("InvalidProperty", "Invalid property " + name);
            }
            setServiceProperty(path, name, value.getValue());
        }

        @Override
        public void ClearProperty(final String name) {
            if (!"Error".equals(name)) {
                throw error("InvalidProperty", "Invalid property " + name);
            }
            synchronized (ConnmanDaemon.this) {
                setServiceProperty(path, "Error", "");
                if ("failure".equals(serviceProperty(path, "State"))) {
                    setServiceProperty(path, "State", "idle");
                }
            }
        }

        /** Connecting makes the service ready and, as with connman, a favorite that connects automatically. */
        @Override
        public void Connect() {
            // Connman passes through association and configuration before ready and can fail on
            // the way. This stub goes straight to ready, with no agent request and no failure.
            synchronized (ConnmanDaemon.this) {
                final Object state = serviceProperty(path, "State");
                if ("ready".equals(state) || "online".equals(state)) {
                    throw error("AlreadyConnected", "Already connected");
                }
                setServiceProperty(path, "State", "ready");
                setServiceProperty(path, "Favorite", true);
                setServiceProperty(path, "AutoConnect", true);
            }
        }

        @Override
        public void Disconnect() {
            setServiceProperty(path, "State", "idle");
        }

        /** As connman: only a favorite (or failed) service can be removed; it stays listed, no longer a favorite. */
        @Override
        public void Remove() {
            synchronized (ConnmanDaemon.this) {
                if (!Boolean.TRUE.equals(serviceProperty(path, "Favorite")) && !"failure".equals(serviceProperty(path, "State"))) {
                    throw error("NotSupported", "Not supported");
                }
                setServiceProperty(path, "State", "idle");
                setServiceProperty(path, "Favorite", false);
                setServiceProperty(path, "AutoConnect", false);
            }
        }

        @Override
        public String getObjectPath() {
            return path;
        }
    }

    private final class TechnologyObject implements connman.Technology {
        private final String path;

        TechnologyObject(final String path) {
            this.path = path;
        }

        private String type() {
            return path.substring(TECHNOLOGY_PATH.length());
        }

        @Override
        public void SetProperty(final String name, final Variant<?> value) {
            // A change here only sets the property and emits PropertyChanged. In connman, Powered
            // false also powers the devices down and disconnects the technology's services; here
            // the services stay as they are.
            if (!List.of("Powered", "Tethering", "TetheringIdentifier", "TetheringPassphrase").contains(name)) {
                throw error("InvalidProperty", "Invalid property " + name);
            }
            setTechnologyProperty(type(), name, value.getValue());
        }

        @Override
        public void Scan() {
            // This stub only counts the call. Connman's wifi scan looks for networks and reports
            // the services it finds through ServicesChanged, which never happens here.
            synchronized (ConnmanDaemon.this) {
                scans.merge(type(), 1, Integer::sum);
            }
        }

        @Override
        public String getObjectPath() {
            return path;
        }
    }
}

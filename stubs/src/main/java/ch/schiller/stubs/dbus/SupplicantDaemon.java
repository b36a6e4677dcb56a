// Stand-in for the wpa_supplicant daemon: its root object, interfaces, BSSs and networks with their properties and change signals.
package ch.schiller.stubs.dbus;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import fi.w1.wpa_supplicant1;

import org.freedesktop.dbus.DBusPath;
import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.exceptions.DBusExecutionException;
import org.freedesktop.dbus.interfaces.Properties;
import org.freedesktop.dbus.types.UInt16;
import org.freedesktop.dbus.types.UInt32;
import org.freedesktop.dbus.types.Variant;

/**
 * Keeps wpa_supplicant's state and answers the project's calls as wpa_supplicant does: interfaces
 * are created, looked up and removed on the root object /fi/w1/wpa_supplicant1; a Scan on an
 * interface turns the access points in the air (set by the test with {@link #putAccessPoint}) into
 * its BSS objects; networks are added, selected and removed on the interface. Every change emits
 * the interface's signals (InterfaceAdded, BSSAdded, NetworkSelected, ...) and
 * org.freedesktop.DBus.Properties.PropertiesChanged, and every object answers Properties.Get/Set.
 */
public final class SupplicantDaemon {

    public static final String BUS_NAME = "fi.w1.wpa_supplicant1";
    private static final String ROOT_PATH = "/fi/w1/wpa_supplicant1";
    private static final String ERROR = "fi.w1.wpa_supplicant1.";
    private static final DBusPath NO_PATH = new DBusPath("/");

    private final DBusConnection connection;
    private final RootObject root;
    private final Map<String, InterfaceObject> interfaces = new LinkedHashMap<>();
    private final Map<String, AccessPoint> air = new LinkedHashMap<>();
    private int objectCount;

    SupplicantDaemon(final DBusConnection connection) throws DBusException {
        this.connection = connection;
        this.root = new RootObject();
        connection.exportObject(ROOT_PATH, root);
    }

    /** Drops all interfaces and access points without signals, as a fresh start would. */
    synchronized void reset() {
        for (final InterfaceObject iface : interfaces.values()) {
            iface.children().forEach(child -> connection.unExportObject(child.path));
            connection.unExportObject(iface.path);
        }
        interfaces.clear();
        air.clear();
        root.setDefaults();
    }

    /**
     * Puts an access point in the air (found by the next scan) or changes its signal; a BSS already
     * listed for it gets the new signal at once.
     */
    public synchronized void putAccessPoint(final String bssid, final String ssid, final short signal, final int frequency) {
        air.put(bssid, new AccessPoint(bssid, ssid, signal, frequency));
        for (final InterfaceObject iface : interfaces.values()) {
            final BssObject bss = iface.bssList.get(bssid);
            if (bss != null) {
                // The signal of a listed BSS changes at once here, whereas real wpa_supplicant
                // updates a BSS's Signal only from new scan results.
                bss.change(Map.of("Signal", new Variant<>(signal)));
            }
        }
    }

    /** Takes the access point out of the air; the next scan removes its BSS objects. */
    public synchronized void removeAccessPoint(final String bssid) {
        air.remove(bssid);
    }

    /** The value of a property of the object at the path (root, interface, BSS or network). */
    public synchronized Object property(final String path, final String name) {
        final PropertyObject object = find(path);
        final Variant<?> value = object != null ? object.properties.get(name) : null;
        return value != null ? value.getValue() : null;
    }

    /** The object path of the interface with the name, or null. */
    public synchronized String interfacePath(final String ifname) {
        return interfaces.values().stream()
                .filter(iface -> ifname.equals(iface.properties.get("Ifname").getValue()))
                .map(iface -> iface.path).findAny().orElse(null);
    }

    private PropertyObject find(final String path) {
        if (ROOT_PATH.equals(path)) {
            return root;
        }
        for (final InterfaceObject iface : interfaces.values()) {
            if (iface.path.equals(path)) {
                return iface;
            }
            for (final PropertyObject child : iface.children()) {
                if (child.path.equals(path)) {
                    return child;
                }
            }
        }
        return null;
    }

    private static DBusExecutionException error(final String name, final String message) {
        final DBusExecutionException error = new DBusExecutionException(message);
        error.setType(name.startsWith("org.") ? name : ERROR + name);
        return error;
    }

    private static Variant<?> paths(final Iterable<String> paths) {
        final List<DBusPath> list = new ArrayList<>();
        paths.forEach(path -> list.add(new DBusPath(path)));
        return new Variant<>(list, "ao");
    }

    private void export(final PropertyObject object) {
        try {
            connection.exportObject(object.path, object);
        } catch (final DBusException ex) {
            throw new IllegalStateException("Cannot export " + object.path, ex);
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
        org.freedesktop.dbus.messages.DBusSignal create() throws DBusException;
    }

    private record AccessPoint(String bssid, String ssid, short signal, int frequency) {
    }

    /** An object with properties of one D-Bus interface; the writable ones may be set by callers. */
    private abstract class PropertyObject implements Properties {
        final String path;
        final String interfaceName;
        final Map<String, Variant<?>> properties = new LinkedHashMap<>();
        private final Set<String> writable;

        PropertyObject(final String path, final String interfaceName, final Set<String> writable) {
            this.path = path;
            this.interfaceName = interfaceName;
            this.writable = writable;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <A> A Get(final String iface, final String name) {
            synchronized (SupplicantDaemon.this) {
                final Variant<?> value = properties.get(name);
                if (!interfaceName.equals(iface) || value == null) {
                    throw error("org.freedesktop.DBus.Error.InvalidArgs", "No such property " + iface + "." + name);
                }
                return (A) value;
            }
        }

        @Override
        public <A> void Set(final String iface, final String name, final A value) {
            synchronized (SupplicantDaemon.this) {
                if (!interfaceName.equals(iface) || !writable.contains(name)) {
                    throw error("org.freedesktop.DBus.Error.InvalidArgs", "Property " + iface + "." + name + " is not writable");
                }
                change(Map.of(name, value instanceof Variant ? (Variant<?>) value : new Variant<>(value)));
            }
        }

        @Override
        public Map<String, Variant<?>> GetAll(final String iface) {
            synchronized (SupplicantDaemon.this) {
                return new LinkedHashMap<>(properties);
            }
        }

        /** Stores the values and emits one PropertiesChanged for them. */
        void change(final Map<String, Variant<?>> changed) {
            properties.putAll(changed);
            send(() -> new Properties.PropertiesChanged(path, interfaceName, new LinkedHashMap<>(changed), List.of()));
        }

        @Override
        public String getObjectPath() {
            return path;
        }
    }

    private final class RootObject extends PropertyObject implements wpa_supplicant1 {
        RootObject() {
            super(ROOT_PATH, "fi.w1.wpa_supplicant1", Set.of("DebugLevel", "DebugTimestamp", "DebugShowKeys"));
            setDefaults();
        }

        void setDefaults() {
            properties.put("DebugLevel", new Variant<>("info"));
            properties.put("DebugTimestamp", new Variant<>(false));
            properties.put("DebugShowKeys", new Variant<>(false));
            properties.put("Interfaces", paths(List.of()));
        }

        @Override
        public DBusPath CreateInterface(final Map<String, Variant<?>> args) {
            synchronized (SupplicantDaemon.this) {
                final Variant<?> ifname = args.get("Ifname");
                if (ifname == null) {
                    throw error("InvalidArgs", "Ifname missing");
                }
                if (interfacePath((String) ifname.getValue()) != null) {
                    throw error("InterfaceExists", "Interface " + ifname.getValue() + " exists");
                }
                // Any Ifname is accepted, and the other arguments, such as Driver and ConfigFile,
                // are ignored, so Driver always reads nl80211; real wpa_supplicant fails for a
                // network device that does not exist and uses the given driver.
                final InterfaceObject iface = new InterfaceObject(ROOT_PATH + "/Interfaces/" + objectCount++,
                        (String) ifname.getValue());
                interfaces.put(iface.path, iface);
                export(iface);
                send(() -> new wpa_supplicant1.InterfaceAdded(ROOT_PATH, new DBusPath(iface.path),
                        new LinkedHashMap<>(iface.properties)));
                change(Map.of("Interfaces", paths(interfaces.keySet())));
                return new DBusPath(iface.path);
            }
        }

        @Override
        public void RemoveInterface(final DBusPath path) {
            synchronized (SupplicantDaemon.this) {
                final InterfaceObject iface = interfaces.remove(path.getPath());
                if (iface == null) {
                    throw error("InterfaceUnknown", "Interface " + path + " unknown");
                }
                iface.children().forEach(child -> connection.unExportObject(child.path));
                connection.unExportObject(iface.path);
                send(() -> new wpa_supplicant1.InterfaceRemoved(ROOT_PATH, new DBusPath(iface.path)));
                change(Map.of("Interfaces", paths(interfaces.keySet())));
            }
        }
    }

    private final class InterfaceObject extends PropertyObject implements wpa_supplicant1.Interface {
        /** BSS objects by BSSID. */
        final Map<String, BssObject> bssList = new LinkedHashMap<>();
        final Map<String, NetworkObject> networks = new LinkedHashMap<>();

        InterfaceObject(final String path, final String ifname) {
            super(path, "fi.w1.wpa_supplicant1.Interface", Set.of("ScanInterval", "FastReauth"));
            properties.put("State", new Variant<>("inactive"));
            properties.put("Scanning", new Variant<>(false));
            properties.put("Ifname", new Variant<>(ifname));
            properties.put("Driver", new Variant<>("nl80211"));
            properties.put("DisconnectReason", new Variant<>(0));
            properties.put("CurrentBSS", new Variant<>(NO_PATH));
            properties.put("CurrentNetwork", new Variant<>(NO_PATH));
            properties.put("CurrentAuthMode", new Variant<>(""));
            properties.put("ScanInterval", new Variant<>(5));
            properties.put("FastReauth", new Variant<>(true));
            properties.put("BSSs", paths(List.of()));
            properties.put("Networks", paths(List.of()));
        }

        List<PropertyObject> children() {
            final List<PropertyObject> children = new ArrayList<>(bssList.values());
            children.addAll(networks.values());
            return children;
        }

        /** Runs the whole scan before answering: BSSs for new access points, none for gone ones, then ScanDone. */
        @Override
        public void Scan(final Map<String, Variant<?>> args) {
            synchronized (SupplicantDaemon.this) {
                final Variant<?> type = args.get("Type");
                if (type == null || !List.of("active", "passive").contains(type.getValue())) {
                    throw error("InvalidArgs", "Type must be active or passive");
                }
                // Other Scan arguments such as SSIDs and Channels are ignored, so every access
                // point in the air is found, whereas real wpa_supplicant limits a scan to the
                // given channels.
                final Variant<?> stateBefore = properties.get("State");
                change(Map.of("Scanning", new Variant<>(true), "State", new Variant<>("scanning")));
                for (final String bssid : new ArrayList<>(bssList.keySet())) {
                    // A BSS goes at the first scan that misses it, whereas real wpa_supplicant
                    // keeps unseen BSS entries until they expire by scan count and age.
                    if (!air.containsKey(bssid)) {
                        final BssObject bss = bssList.remove(bssid);
                        connection.unExportObject(bss.path);
                        send(() -> new wpa_supplicant1.Interface.BSSRemoved(path, new DBusPath(bss.path)));
                    }
                }
                for (final AccessPoint accessPoint : air.values()) {
                    if (!bssList.containsKey(accessPoint.bssid())) {
                        final BssObject bss = new BssObject(path + "/BSSs/" + objectCount++, accessPoint);
                        bssList.put(accessPoint.bssid(), bss);
                        export(bss);
                        send(() -> new wpa_supplicant1.Interface.BSSAdded(path, new DBusPath(bss.path),
                                new LinkedHashMap<>(bss.properties)));
                    }
                }
                final List<String> bssPaths = bssList.values().stream().map(bss -> bss.path).toList();
                change(Map.of("BSSs", paths(bssPaths), "Scanning", new Variant<>(false), "State", stateBefore));
                send(() -> new wpa_supplicant1.Interface.ScanDone(path, true));
            }
        }

        @Override
        public DBusPath AddNetwork(final Map<String, Variant<?>> args) {
            synchronized (SupplicantDaemon.this) {
                final NetworkObject network = new NetworkObject(path + "/Networks/" + objectCount++, args);
                networks.put(network.path, network);
                export(network);
                send(() -> new wpa_supplicant1.Interface.NetworkAdded(path, new DBusPath(network.path),
                        new LinkedHashMap<>(network.properties)));
                change(Map.of("Networks", paths(networks.keySet())));
                return new DBusPath(network.path);
            }
        }

        @Override
        public void RemoveNetwork(final DBusPath network) {
            synchronized (SupplicantDaemon.this) {
                if (networks.remove(network.getPath()) == null) {
                    throw error("NetworkUnknown", "Network " + network + " unknown");
                }
                connection.unExportObject(network.getPath());
                if (network.equals(properties.get("CurrentNetwork").getValue())) {
                    Disconnect();
                }
                send(() -> new wpa_supplicant1.Interface.NetworkRemoved(path, network));
                change(Map.of("Networks", paths(networks.keySet())));
            }
        }

        @Override
        public void SelectNetwork(final DBusPath network) {
            synchronized (SupplicantDaemon.this) {
                if (!networks.containsKey(network.getPath())) {
                    throw error("NetworkUnknown", "Network " + network + " unknown");
                }
                properties.put("CurrentNetwork", new Variant<>(network));
                send(() -> new wpa_supplicant1.Interface.NetworkSelected(path, network));
                Reconnect();
            }
        }

        /** Associates with a BSS of the current network's SSID: completed if one is listed, else disconnected. */
        @Override
        public void Reconnect() {
            synchronized (SupplicantDaemon.this) {
                final NetworkObject network = networks.get(((DBusPath) properties.get("CurrentNetwork").getValue()).getPath());
                // A BSS is chosen only by matching SSID, with no check of key or security
                // settings, so a network with a wrong passphrase still connects, unlike real
                // wpa_supplicant.
                final BssObject bss = network == null ? null : bssList.values().stream()
                        .filter(candidate -> candidate.accessPoint.ssid().equals(network.value("ssid")))
                        .findFirst().orElse(null);
                // State jumps straight to completed or disconnected, without the authenticating,
                // associating and handshake states real wpa_supplicant passes through over time.
                change(Map.of("CurrentNetwork", new Variant<>(network != null ? new DBusPath(network.path) : NO_PATH),
                        "CurrentBSS", new Variant<>(bss != null ? new DBusPath(bss.path) : NO_PATH),
                        "State", new Variant<>(bss != null ? "completed" : "disconnected")));
            }
        }

        @Override
        public void Reassociate() {
            Reconnect();
        }

        @Override
        public void Reattach() {
            Reconnect();
        }

        @Override
        public void Disconnect() {
            synchronized (SupplicantDaemon.this) {
                change(Map.of("CurrentNetwork", new Variant<>(NO_PATH), "CurrentBSS", new Variant<>(NO_PATH),
                        "State", new Variant<>("disconnected")));
            }
        }
    }

    private final class BssObject extends PropertyObject implements wpa_supplicant1.BSS {
        final AccessPoint accessPoint;

        BssObject(final String path, final AccessPoint accessPoint) {
            super(path, "fi.w1.wpa_supplicant1.BSS", Set.of());
            this.accessPoint = accessPoint;
            final byte[] bssid = new byte[6];
            final String[] octets = accessPoint.bssid().split(":");
            for (int i = 0; i < bssid.length; i++) {
                bssid[i] = (byte) Integer.parseInt(octets[i], 16);
            }
            properties.put("BSSID", new Variant<>(bssid));
            properties.put("SSID", new Variant<>(accessPoint.ssid().getBytes(StandardCharsets.UTF_8)));
            // Empty WPA and RSN maps and Privacy false make every BSS look open, and Rates and Age
            // are fixed values, whereas real wpa_supplicant fills them from the beacon and from
            // the time the BSS was last seen.
            properties.put("WPA", new Variant<>(Map.of(), "a{sv}"));
            properties.put("RSN", new Variant<>(Map.of(), "a{sv}"));
            properties.put("Privacy", new Variant<>(false));
            properties.put("Mode", new Variant<>("infrastructure"));
            properties.put("Frequency", new Variant<>(new UInt16(accessPoint.frequency())));
            properties.put("Rates", new Variant<>(List.of(new UInt32(54_000_000)), "au"));
            properties.put("Signal", new Variant<>(accessPoint.signal()));
            properties.put("Age", new Variant<>(new UInt32(0)));
        }
    }

    /** A configured network; as with wpa_supplicant, its Properties hold the values as strings. */
    private final class NetworkObject extends PropertyObject implements wpa_supplicant1.Network {
        NetworkObject(final String path, final Map<String, Variant<?>> args) {
            super(path, "fi.w1.wpa_supplicant1.Network", Set.of("Enabled"));
            final Map<String, Variant<?>> values = new LinkedHashMap<>();
            // Any key is stored as a string here, whereas real wpa_supplicant rejects an unknown
            // network key with an InvalidArgs error.
            args.forEach((name, value) -> values.put(name, new Variant<>(String.valueOf(value.getValue()))));
            properties.put("Enabled", new Variant<>(true));
            properties.put("Properties", new Variant<>(values, "a{sv}"));
        }

        @SuppressWarnings("unchecked")
        Object value(final String name) {
            final Variant<?> value = ((Map<String, Variant<?>>) properties.get("Properties").getValue()).get(name);
            return value != null ? value.getValue() : null;
        }
    }
}

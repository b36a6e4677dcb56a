/*
 * Checks that SupplicantManager mirrors wpa_supplicant over D-Bus into observable interfaces, BSS
 * lists, networks and their state, and writes its own property changes back. Each test drives the
 * daemon two ways: directly, to place or remove access points and read properties, and through
 * DSupplicant and DSupplicantInterface proxies as another bus client would. State present before
 * the manager is built is read on construction; later changes arrive as signals, so the tests wait
 * on the FX thread until the manager's lists follow. tearDown closes the manager.
 */
package ch.schiller.services.embedded.net;

import static ch.schiller.services.embedded.net.StandInNetworkDaemons.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import ch.schiller.services.FxToolkit;
import ch.schiller.services.embedded.net.dbus.DSupplicant;
import ch.schiller.services.embedded.net.dbus.DSupplicantInterface;
import ch.schiller.stubs.dbus.SupplicantDaemon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.collections.ListChangeListener;

import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.freedesktop.dbus.interfaces.DBusInterface;
import org.freedesktop.dbus.types.Variant;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SupplicantManagerTest {

    /**
     * The daemon the tests control directly; property reads back what the manager wrote to it.
     */
    private SupplicantDaemon supplicant;
    /**
     * A proxy at the manager's own bus name and object path, through which the tests create and
     * remove interfaces.
     */
    private DSupplicant supplicantAPI;
    /**
     * Set by each test; stays null if a test fails before building it, hence the check in
     * tearDown.
     */
    private SupplicantManager manager;

    @BeforeEach
    void setUp() throws Exception {
        FxToolkit.start();
        supplicant = StandInNetworkDaemons.daemons().supplicant();
        supplicantAPI = DBusConnection.getConnection(DBusConnection.DBusBusType.SYSTEM)
                .getRemoteObject(SupplicantManager.BUSNAME, SupplicantManager.DBUS_OBJECT_PATH, DSupplicant.class);
    }

    @AfterEach
    void tearDown() throws Exception {
        if (manager != null) {
            manager.close();
        }
    }

    /**
     * Builds a proxy for the object path that CreateInterface returned, to scan and manage
     * networks on that interface.
     */
    private DSupplicantInterface interfaceAPI(final DBusInterface iface) throws Exception {
        return DBusConnection.getConnection(DBusConnection.DBusBusType.SYSTEM)
                .getRemoteObject(SupplicantManager.BUSNAME, iface.getObjectPath(), DSupplicantInterface.class);
    }

    /** I5: interfaces, the BSS list after scans, and networks added, selected and removed follow wpa_supplicant. */
    @Test
    void followsInterfacesScanResultsAndNetworks() throws Exception {
        // a network configured before the manager starts is listed
        interfaceAPI(supplicantAPI.CreateInterface(Map.of("Ifname", new Variant<>("wlan0"))))
                .AddNetwork(Map.of("ssid", new Variant<>("Home")));
        // Built after wlan0 and its network exist, so both are read on construction and the
        // assertions below need no wait.
        manager = new SupplicantManager();
        assertEquals("wlan0", manager.getInterfaces().get(0).interfaceNameProperty().get());
        assertEquals("Home", manager.getInterfaces().get(0).getNetworks().get(0).ssidProperty().get());
        // Created after the manager exists, so it arrives by signal and is appended as the second
        // interface.
        final DBusInterface created = supplicantAPI.CreateInterface(Map.of("Ifname", new Variant<>("wlan1")));
        waitUntil(() -> manager.getInterfaces().size() == 2);
        final SupplicantInterface wlan1 = manager.getInterfaces().get(1);
        final DSupplicantInterface wlan1API = interfaceAPI(created);

        // Access points placed in the daemon appear in the BSS list only after a scan.
        supplicant.putAccessPoint("00:1a:2b:3c:4d:5e", "Office", (short) -50, 2412);
        supplicant.putAccessPoint("00:1a:2b:3c:4d:5f", "Guest", (short) -70, 5180);
        wlan1API.Scan(Map.of("Type", new Variant<>("active")));
        waitUntil(() -> wlan1.getBSSs().size() == 2);
        // The list keeps scan order: Office at -50 first, Guest at -70 second.
        assertEquals("Office", wlan1.getBSSs().get(0).getSSIDAsString());
        assertEquals((short) -70, wlan1.getBSSs().get(1).getSignalStrength());
        // A removed access point leaves the list only with the next scan; a passive scan is
        // enough.
        supplicant.removeAccessPoint("00:1a:2b:3c:4d:5f");
        wlan1API.Scan(Map.of("Type", new Variant<>("passive")));
        waitUntil(() -> wlan1.getBSSs().size() == 1);

        final DBusInterface network = wlan1API.AddNetwork(Map.of("ssid", new Variant<>("Office"), "psk", new Variant<>("secret")));
        waitUntil(() -> wlan1.getNetworks().size() == 1);
        assertEquals("Office", wlan1.getNetworks().get(0).ssidProperty().get());
        // Selecting the network brings the state to completed, and the current network and BSS are
        // the same objects held in the lists.
        wlan1API.SelectNetwork(network);
        waitUntil(() -> "completed".equals(wlan1.stateProperty().get()));
        assertSame(wlan1.getNetworks().get(0), wlan1.currentNetwork().get());
        assertSame(wlan1.getBSSs().get(0), wlan1.currentBSS().get());

        // Removing the selected network empties the list, clears the current network and leaves
        // the state disconnected.
        wlan1API.RemoveNetwork(network);
        waitUntil(() -> wlan1.getNetworks().isEmpty() && wlan1.currentNetwork().get() == null);
        assertEquals("disconnected", wlan1.stateProperty().get());
        supplicantAPI.RemoveInterface(created);
        waitUntil(() -> manager.getInterfaces().size() == 1);
    }

    /** Writes reach wpa_supplicant, BSS values are formatted and followed, the current BSS follows the list. */
    @Test
    void writesPropertiesAndFollowsBssChanges() throws Exception {
        final DBusInterface created = supplicantAPI.CreateInterface(Map.of("Ifname", new Variant<>("wlan0")));
        final DSupplicantInterface wlan0API = interfaceAPI(created);
        // Built after wlan0 exists, so get(0) is available at once.
        manager = new SupplicantManager();
        final SupplicantInterface wlan0 = manager.getInterfaces().get(0);
        // Writes made on the FX thread are checked on the daemon right after run returns, without
        // waiting.
        FxToolkit.run(() -> {
            manager.debugLevelProperty().set("debug");
            wlan0.scanIntervalProperty().set(10);
        });
        assertEquals("debug", supplicant.property(SupplicantManager.DBUS_OBJECT_PATH, "DebugLevel"));
        assertEquals(10, supplicant.property(created.getObjectPath(), "ScanInterval"));

        supplicant.putAccessPoint("00:1a:2b:3c:4d:5e", "Café", (short) -60, 2412);
        wlan0API.Scan(Map.of("Type", new Variant<>("active")));
        waitUntil(() -> wlan0.getBSSs().size() == 1);
        final SupplicantBSS cafe = wlan0.getBSSs().get(0);
        // The BSSID is given as uppercase hex pairs separated by colons.
        assertEquals("00:1A:2B:3C:4D:5E", cafe.getBSSIDAsString());
        // An SSID that is not plain ASCII is given as colon-separated hex of its bytes instead of
        // text, unlike Office above.
        assertEquals("43:61:66:C3:A9", cafe.getSSIDAsString());
        // Records wasUpdated for each change, to see a signal change reported as an update of the
        // existing entry.
        final List<Boolean> updates = new ArrayList<>();
        FxToolkit.run(() -> wlan0.getBSSs().addListener((ListChangeListener<SupplicantBSS>) change -> {
            while (change.next()) {
                updates.add(change.wasUpdated());
            }
        }));
        // Same BSSID with a new strength: the existing cafe object is updated rather than
        // replaced.
        supplicant.putAccessPoint("00:1a:2b:3c:4d:5e", "Café", (short) -40, 2412);
        waitUntil(() -> updates.contains(true));
        assertEquals((short) -40, cafe.getSignalStrength());

        final DBusInterface network = wlan0API.AddNetwork(Map.of("ssid", new Variant<>("Café")));
        wlan0API.SelectNetwork(network);
        waitUntil(() -> wlan0.currentBSS().get() == cafe && wlan0.currentNetwork().get() != null);
        // Disabling the current network is written through to the daemon's Enabled property.
        FxToolkit.run(() -> wlan0.currentNetwork().get().enabledProperty().set(false));
        assertEquals(false, supplicant.property(network.getObjectPath(), "Enabled"));
        supplicant.removeAccessPoint("00:1a:2b:3c:4d:5e");
        wlan0API.Scan(Map.of("Type", new Variant<>("active")));
        // Once a scan drops the access point, the current BSS is cleared along with the list
        // entry.
        waitUntil(() -> wlan0.getBSSs().isEmpty());
        assertNull(wlan0.currentBSS().get());
        // disconnect clears the current network, seen after the signal is handled.
        wlan0.disconnect();
        waitUntil(() -> wlan0.currentNetwork().get() == null);
    }
}

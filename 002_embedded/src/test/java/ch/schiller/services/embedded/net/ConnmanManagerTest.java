/*
 * Tests ConnmanManager against the connman D-Bus daemon the base class provides. Each test first
 * builds the daemon's services and technologies and only then creates the manager, so the manager
 * starts from them. Changes made afterwards reach the manager asynchronously, so later checks go
 * through waitUntil. The manager is kept in the base class's field.
 */
package ch.schiller.services.embedded.net;

import static ch.schiller.services.embedded.net.StandInNetworkDaemons.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import ch.schiller.services.FxToolkit;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.junit.jupiter.api.Test;

class ConnmanManagerTest extends StandInNetworkDaemons {

    /** I4: services and technologies with their properties follow connman; connect, disconnect, scan, power. */
    @Test
    void followsConnmanAndControlsServicesAndTechnologies() throws Exception {
        connman.addTechnology("ethernet", true);
        // The nested maps carry the Ethernet and IPv4 settings, which the manager exposes as flat
        // properties.
        connman.addService("ethernet_cable", Map.of("Type", "ethernet", "Name", "Wired", "State", "online",
                "Ethernet", Map.of("Interface", "eth0"), "IPv4", Map.of("Method", "manual", "Address", "192.0.2.10",
                        "Netmask", "255.255.255.0", "Gateway", "192.0.2.1")));
        StandInNetworkDaemons.settle();
        // Built after the wired service exists, so its state and values are readable at once
        // without waiting.
        manager = new ConnmanManager();
        assertEquals("online", manager.stateProperty().get());
        final ConnmanService wired = manager.getServiceByName("Wired").orElseThrow();
        assertEquals("online", wired.getState());
        assertEquals(List.of("eth0", "manual", "192.0.2.10", "255.255.255.0", "192.0.2.1"),
                List.of(wired.ethernetInterfaceProperty().get(), wired.ipv4MethodProperty().get(),
                        wired.ipv4AddressProperty().get(), wired.ipv4NetmaskProperty().get(), wired.ipv4GatewayProperty().get()));

        connman.addTechnology("wifi", false);
        final String officePath = connman.addService("wifi_office_psk",
                Map.of("Type", "wifi", "Name", "Office", "Security", List.of("psk"), "Strength", (byte) 70));
        // The wifi service and technology appear after the manager exists, so the test waits until
        // both arrive.
        waitUntil(() -> manager.getServiceByName("Office").isPresent() && manager.getTechnologyByType("wifi").isPresent());
        final ConnmanService office = manager.getServiceByName("Office").orElseThrow();
        assertEquals(List.of("psk"), office.securityProperty().get());
        assertEquals(70, office.getStrength());

        final ConnmanTechnology wifi = manager.getTechnologyByType("wifi").orElseThrow();
        FxToolkit.run(() -> wifi.poweredProperty().set(true));
        // Setting the property on the JavaFX thread writes Powered to connman.
        assertEquals(true, connman.technologyProperty("wifi", "Powered"));
        wifi.scan();
        // A single scan call reaches connman exactly once.
        assertEquals(1, connman.scanCount("wifi"));

        office.connect();
        waitUntil(() -> office.isConnected() && office.isFavorite());
        // A change made on connman's side must reach the existing service object.
        connman.setServiceProperty(officePath, "Strength", (byte) 40);
        waitUntil(() -> office.getStrength() == 40);
        office.disconnect();
        waitUntil(() -> "idle".equals(office.getState()));

        connman.removeService(officePath);
        connman.removeTechnology("wifi");
        // Once both wifi entries are removed, only the wired service and the ethernet technology
        // are left.
        waitUntil(() -> manager.getServices().size() == 1 && manager.getTechnologies().size() == 1);
    }

    /** Errors are cleared where the filter and an error meet; a write connman refuses leaves the value. */
    @Test
    void clearsFilteredErrorsAndKeepsRefusedWrites() throws Exception {
        connman.addTechnology("wifi", false);
        final String office = connman.addService("wifi_office",
                Map.of("Type", "wifi", "Name", "Office", "Security", List.of("psk"), "State", "failure", "Error", "invalid-key"));
        connman.addService("wifi_home", Map.of("Type", "wifi", "Name", "Home", "Security", List.of("psk"), "Error", ""));
        final String cable = connman.addService("ethernet_cable",
                Map.of("Type", "ethernet", "Name", "Wired", "State", "failure", "Error", "dhcp-failed"));
        StandInNetworkDaemons.settle();
        manager = new ConnmanManager();
        final ConnmanService home = manager.getServiceByName("Home").orElseThrow();

        // The filter selects wifi services, which here means Office and Home.
        manager.clearServiceErrors(service -> Objects.equals("wifi", service.getType()));
        final ConnmanService officeService = manager.getServiceByName("Office").orElseThrow();
        // Office had an error, so its clear count rises to 1 and its state becomes idle.
        waitUntil(() -> officeService.errorClearCountProperty().get() == 1 && "idle".equals(officeService.getState()));
        assertEquals("", connman.serviceProperty(office, "Error"));
        // The wired service fails the filter, so its error stays.
        assertEquals("dhcp-failed", connman.serviceProperty(cable, "Error"));
        // Home matches the filter, but its Error is empty, so nothing is cleared.
        assertEquals(0, home.errorClearCountProperty().get());

        final ConnmanTechnology wifi = manager.getTechnologyByType("wifi").orElseThrow();
        // The technology object is kept while connman drops it, so the next write goes to a
        // technology connman no longer has.
        connman.removeTechnology("wifi");
        waitUntil(() -> manager.getTechnologies().isEmpty());
        FxToolkit.run(() -> wifi.poweredProperty().set(true));
        // The refused write leaves the old value of false in place.
        assertFalse(wifi.isPowered());
    }
}

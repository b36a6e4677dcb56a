/*
 * Compares the interface lists of the discoverable and predefined implementations with what
 * java.net reports for this machine. machineInterfaces builds the expected map from interface name
 * to its first IPv4 address. listed brings an implementation's output into the same shape, so the
 * two maps can be compared with equals. The discoverable test waits while polling until the maps
 * match; the predefined test registers interfaces by name and uses the loopback one.
 */
package ch.schiller.services.net.impl;

import static ch.schiller.services.FxToolkit.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.services.spi.net.NetworkInterfaceInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/** I1: the interfaces of this machine with their IPv4 addresses. */
class NetworkInterfacesTest {

    /** This machine's interfaces with a hardware address but loopback, each with its IPv4 address while up. */
    static Map<String, Optional<Inet4Address>> machineInterfaces() throws Exception {
        // Loopback interfaces and those with a null hardware address are left out.
        final Map<String, Optional<Inet4Address>> interfaces = new HashMap<>();
        for (final NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!nif.isLoopback() && nif.getHardwareAddress() != null) {
                // Read once per interface: an interface that is down maps to an empty Optional
                // even if it has addresses.
                final boolean up = nif.isUp();
                // With several IPv4 addresses, only the first in enumeration order is kept.
                interfaces.put(nif.getName(), Collections.list(nif.getInetAddresses()).stream()
                        .filter(address -> up && address instanceof Inet4Address)
                        .map(Inet4Address.class::cast).findFirst());
            }
        }
        return interfaces;
    }

    static Map<String, Optional<Inet4Address>> listed(final Iterable<? extends NetworkInterfaceInfo> interfaces) {
        // An interface listed twice under one name keeps only its last entry.
        final Map<String, Optional<Inet4Address>> listed = new HashMap<>();
        interfaces.forEach(iface -> listed.put(iface.getName(), iface.getIPv4Address()));
        return listed;
    }

    @Test
    void discoverableListsTheMachinesInterfacesWhileMonitoring() throws Exception {
        final DiscoverableNetworkInterfaces interfaces =
                new DiscoverableNetworkInterfaces(Duration.ofSeconds(1), Duration.ofSeconds(1));
        final Map<String, Optional<Inet4Address>> expected = machineInterfaces();
        // Polling is started after the expected map is built, and await keeps the comparison going
        // while the poller fills the list.
        interfaces.startPolling();
        try {
            await(() -> listed(interfaces.getNetworkInterfaces()).equals(expected));
            // Worked from the listing: connected is expected to be true exactly when some machine
            // interface is listed as available, and false when the machine has none.
            final boolean anyAvailable = expected.keySet().stream().anyMatch(name -> interfaces.getNetworkInterfaces()
                    .stream().anyMatch(iface -> iface.getName().equals(name) && iface.isAvailable()));
            await(() -> interfaces.connectedProperty().get() == anyAvailable);
        } finally {
            // In finally so that a failed await does not leave polling running.
            interfaces.stopPolling();
        }
    }

    @Test
    void predefinedReportsOnlyTheRegisteredInterfacesThatExist() throws Exception {
        final PredefinedNetworkInterfaces interfaces = new PredefinedNetworkInterfaces(Duration.ofSeconds(1));
        // The test needs an interface named lo to exist; an unknown name such as nosuch0 gives an
        // empty Optional and registers nothing.
        final NetworkInterfaceInfo loopback = interfaces.registerInterface("lo", "Loopback").orElseThrow();
        assertFalse(interfaces.registerInterface("nosuch0", "Missing").isPresent());
        assertEquals(InetAddress.getByName("127.0.0.1"), loopback.getIPv4Address().orElseThrow());
        assertEquals("00:00:00:00:00:00", loopback.getMacAddress());
        // Only the registered interface that exists is listed, so the map holds lo alone.
        assertEquals(Map.of("lo", loopback.getIPv4Address()), listed(interfaces.getNetworkInterfaces()));

        // Connected stays false until polling has run; after it, loopback is reported available.
        assertFalse(interfaces.connectedProperty().get());
        interfaces.startPolling();
        try {
            await(() -> interfaces.connectedProperty().get());
        } finally {
            interfaces.stopPolling();
        }
        assertTrue(loopback.isAvailable());
    }
}

/*
 * Checks that both factories of NetworkInitializer, a named interface list and a discovered one,
 * register a polling INetworkInterfaces and an ObservableServerConnectionState in ServiceLookup.
 * tearDown stops every poller before removing the registrations, and the test calls it itself
 * between the two modes so the second starts with nothing registered.
 */
package ch.schiller.services.embedded.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.services.FxToolkit;
import ch.schiller.services.ObservableServerConnectionState;
import ch.schiller.services.net.impl.DiscoverableNetworkInterfaces;
import ch.schiller.services.net.impl.PredefinedNetworkInterfaces;
import ch.schiller.services.spi.net.INetworkInterfaces;
import ch.schiller.services.spi.net.NetworkInterfaceInfo;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** I1: the initializer publishes the watched interfaces and the server connection state, both polling. */
class NetworkInitializerTest {

    @AfterEach
    void tearDown() {
        // Polling is stopped before removal so no poll keeps running against a service no longer
        // registered.
        ServiceLookup.lookupAll(PredefinedNetworkInterfaces.class).forEach(PredefinedNetworkInterfaces::stopPolling);
        ServiceLookup.lookupAll(DiscoverableNetworkInterfaces.class).forEach(DiscoverableNetworkInterfaces::stopPolling);
        ServiceLookup.lookupAll(ObservableServerConnectionState.class).forEach(ObservableServerConnectionState::stopPolling);
        ServiceLookup.lookupAll(INetworkInterfaces.class).forEach(ServiceLookup::remove);
        ServiceLookup.lookupAll(ObservableServerConnectionState.class).forEach(ServiceLookup::remove);
    }

    @Test
    void publishesTheInterfacesOfEitherModeAndTheConnectionState() throws Exception {
        FxToolkit.start();
        // nosuch0 is asked for but absent on the machine, so only lo appears in the published list
        // below.
        NetworkInitializer.createPredefined("lo", "nosuch0").run();
        final INetworkInterfaces interfaces = ServiceLookup.lookup(INetworkInterfaces.class);
        assertEquals(List.of("lo"), interfaces.getNetworkInterfaces().stream().map(NetworkInterfaceInfo::getName).toList());
        // Polls for up to 20 seconds, every 20 ms, until the interface poller reports the loopback
        // as connected.
        final long end = System.currentTimeMillis() + 20_000;
        while (!interfaces.connectedProperty().get() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(interfaces.connectedProperty().get(), "polling finds the loopback available");
        assertNotNull(ServiceLookup.lookup(ObservableServerConnectionState.class));

        // Clears the predefined mode's services and pollers so the lookups below can only find
        // what the discoverable mode registered; JUnit calls it again after the test.
        tearDown();
        NetworkInitializer.createDiscoverable().run();
        assertNotNull(ServiceLookup.lookup(DiscoverableNetworkInterfaces.class));
        assertNotNull(ServiceLookup.lookup(ObservableServerConnectionState.class));
    }
}

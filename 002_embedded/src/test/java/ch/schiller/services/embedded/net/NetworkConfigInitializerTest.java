/*
 * Checks that NetworkConfigInitializer carries changed settings into the network configuration.
 * Its third argument picks the path: with connman it registers a ConnmanManager and pushes wifi
 * changes to connman over D-Bus, mirroring failures back into the settings; without it, ethernet
 * changes go to the INetworkConfigEthernet found in ServiceLookup. The settings are proxies from
 * SettingProviders, written before run and afterwards on the FX thread. tearDown destroys and
 * removes every ConnmanManager and removes the listeners and writers left registered, so later
 * tests start clean.
 */
package ch.schiller.services.embedded.net;

import static ch.schiller.services.embedded.net.SettingProviders.writable;
import static ch.schiller.services.embedded.net.StandInNetworkDaemons.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.services.FxToolkit;
import ch.schiller.services.TaskScheduler;
import ch.schiller.services.settings.DelayedChangeListener;
import ch.schiller.services.spi.net.EWifi8021xAuthentication;
import ch.schiller.services.spi.net.EWifiSecurity;
import ch.schiller.services.spi.net.EthernetSettingProvider;
import ch.schiller.services.spi.net.INetworkConfigEthernet;
import ch.schiller.services.spi.net.INetworkConfigWifi;
import ch.schiller.services.spi.net.IpConfig;
import ch.schiller.services.spi.net.WirelessLanSettingProvider;
import ch.schiller.stubs.dbus.ConnmanDaemon;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * I3: changed settings reach the network configuration. The connman config files have fixed paths
 * under /var/lib/connman, so with connman this runs only where that directory is missing and checks
 * what connman is told over D-Bus and how a failed write comes back into the settings.
 */
class NetworkConfigInitializerTest {

    /**
     * Proxies whose getters answer their own properties, null until a test writes them.
     */
    private final EthernetSettingProvider ethernet = SettingProviders.of(EthernetSettingProvider.class);
    private final WirelessLanSettingProvider wlan = SettingProviders.of(WirelessLanSettingProvider.class);

    @BeforeEach
    void setUp() {
        FxToolkit.start();
    }

    @AfterEach
    void tearDown() throws Exception {
        // Destroying before removing stops the manager following connman signals, so a later
        // test's lookup finds only its own manager.
        for (final ConnmanManager manager : ServiceLookup.lookupAll(ConnmanManager.class)) {
            manager.destroy();
            ServiceLookup.remove(manager);
        }
        // The initializer's delayed listeners and any writers registered here would otherwise keep
        // reacting to setting changes in later tests.
        Stream.of(DelayedChangeListener.class, INetworkConfigWifi.class, INetworkConfigEthernet.class)
                .flatMap(type -> ServiceLookup.lookupAll(type).stream()).forEach(ServiceLookup::remove);
    }

    @Test
    void reappliesChangedWifiSettingsThroughConnman() throws Exception {
        // Skips the test where /var/lib/connman exists, since the initializer would write its
        // config files into the machine's real directory.
        assumeFalse(Files.exists(Paths.get("/var/lib/connman")), "the machine's own connman configuration must not be touched");
        // daemons() empties connman of what earlier tests added before this one adds its own
        // services.
        final ConnmanDaemon connman = StandInNetworkDaemons.daemons().connman();
        connman.addTechnology("wifi", true);
        // A favourite wifi service in failure with an error, so the test can see both the
        // favourite flag and the error cleared.
        final String office = connman.addService("wifi_office", Map.of("Type", "wifi", "Name", "Office",
                "Security", List.of("psk"), "State", "failure", "Error", "connect-failed", "Favorite", true));
        // A wired service with the same error, to show later that only wifi errors are cleared.
        final String wired = connman.addService("ethernet_cable", Map.of("Type", "ethernet", "Error", "connect-failed"));
        // Waiting here makes the manager created by run read these services once, on creation,
        // rather than again from late signals.
        StandInNetworkDaemons.settle();
        wlan.isEnabledProperty().set(true);
        writable(wlan.getSSIDProperty()).set("Office");
        writable(wlan.getSecurityProperty()).set(EWifiSecurity.WPA_WPA2_Personal);
        writable(wlan.getPasswordProperty()).set("secret");
        writable(wlan.getUseDHCPProperty()).set(true);
        writable(wlan.getSSIDHiddenProperty()).set(false);
        // true selects connman; run is called on the test thread, before any listener is attached.
        new NetworkConfigInitializer(ethernet, wlan, true).run();
        final ConnmanManager manager = ServiceLookup.lookup(ConnmanManager.class);

        // Disabling wifi in the settings powers connman's wifi technology off and removes the
        // favourite flag of the office service.
        FxToolkit.run(() -> wlan.isEnabledProperty().set(false));
        waitUntil(() -> Boolean.FALSE.equals(connman.technologyProperty("wifi", "Powered")));
        assertEquals(false, connman.serviceProperty(office, "Favorite"));
        // the reconfiguration ends by mirroring connman's wifi power into the setting: let it finish
        final CountDownLatch reconfigured = new CountDownLatch(1);
        // The latch is counted down by a task queued behind the reconfiguration on the sequential
        // queue; the empty FX run then lets the mirrored wifi power reach the setting.
        TaskScheduler.getInstance().submitSequentialTask(reconfigured::countDown);
        assertTrue(reconfigured.await(10, TimeUnit.SECONDS));
        FxToolkit.run(() -> {
        });

        // any wifi setting is reapplied, the EAP method too
        connman.setTechnologyProperty("wifi", "Powered", true);
        // Powering wifi back on directly and waiting until the manager sees it makes the power-off
        // below attributable to the EAP change alone.
        waitUntil(() -> manager.getTechnologyByType("wifi").orElseThrow().isPowered());
        // Changing only the EAP method triggers a reapply, observed as connman's wifi power going
        // false again.
        FxToolkit.run(() -> writable(wlan.getEAPProperty()).set(EWifi8021xAuthentication.PEAP));
        waitUntil(() -> Boolean.FALSE.equals(connman.technologyProperty("wifi", "Powered")));

        // the errors of wifi services are cleared every 5 s, others stay
        waitUntil(() -> "".equals(connman.serviceProperty(office, "Error")));
        // The wired service keeps its error while the wifi one is cleared.
        assertEquals("connect-failed", connman.serviceProperty(wired, "Error"));

        // enabling fails without connman's directory: the setting follows connman's wifi back off
        FxToolkit.run(() -> wlan.isEnabledProperty().set(true));
        // The enable cannot be written without connman's directory, so connman's wifi stays off
        // and the setting is set back to false to match.
        waitUntil(() -> !wlan.isEnabledProperty().get());
        assertEquals(false, connman.technologyProperty("wifi", "Powered"));
    }

    /** Without connman the registered writer gets the ethernet settings: several changes at once give one configuration. */
    @Test
    void handsEthernetSettingsToTheRegisteredWriter() throws Exception {
        // A thread-safe list, since the writer may be called off the test thread while waitUntil
        // reads it on the FX thread.
        final List<IpConfig> stored = new CopyOnWriteArrayList<>();
        // Registered before run so the initializer finds this writer.
        ServiceLookup.add((INetworkConfigEthernet) config -> stored.add(config.getIpConfig()));
        writable(ethernet.getUseDHCPProperty()).set(true);
        // false selects the writer path, so no ConnmanManager is registered.
        new NetworkConfigInitializer(ethernet, wlan, false).run();
        assertFalse(ServiceLookup.lookupOptional(ConnmanManager.class).isPresent());

        // Five changes in one FX run are gathered into a single configuration, so only one entry
        // is stored for them.
        FxToolkit.run(() -> {
            writable(ethernet.getUseDHCPProperty()).set(false);
            writable(ethernet.getStaticIPProperty()).set(address("10.0.0.5"));
            writable(ethernet.getStaticSubnetMaskProperty()).set(address("255.255.255.0"));
            writable(ethernet.getStaticStandardGatewayProperty()).set(address("10.0.0.1"));
            writable(ethernet.getStaticDnsServerProperty()).set(address("10.0.0.2"));
        });
        waitUntil(() -> !stored.isEmpty());
        // A later, separate change yields a second configuration.
        FxToolkit.run(() -> writable(ethernet.getUseDHCPProperty()).set(true));
        waitUntil(() -> stored.size() >= 2);

        // Exactly two: the five grouped changes gave one, the DHCP switch the other.
        assertEquals(2, stored.size());
        final IpConfig fixed = stored.get(0);
        assertFalse(fixed.isUseDHCP());
        // getHostAddress turns each stored address back into its dotted text for one comparison in
        // field order.
        assertEquals(List.of("10.0.0.5", "255.255.255.0", "10.0.0.1", "10.0.0.2"), Stream.of(fixed.getStaticAddress(),
                fixed.getSubnetMask(), fixed.getDefaultGatewayAddress(), fixed.getDnsAddress()).map(InetAddress::getHostAddress).toList());
        assertTrue(stored.get(1).isUseDHCP());
    }

    /**
     * Given a dotted IPv4 literal, getByName returns an Inet4Address, which the cast relies on; an
     * unknown host becomes an IllegalStateException.
     */
    private static Inet4Address address(final String text) {
        try {
            return (Inet4Address) InetAddress.getByName(text);
        } catch (final UnknownHostException ex) {
            throw new IllegalStateException(ex);
        }
    }
}

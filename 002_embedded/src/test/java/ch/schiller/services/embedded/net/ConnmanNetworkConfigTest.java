/*
 * Tests ConnmanNetworkConfigWifi and ConnmanNetworkConfigEthernet through ConnmanManager against
 * the connman daemon the base class provides, and tests WPASupplicantConfig on a temporary file.
 * Network discovery depends on the allowed security types and on whether wifi is powered. Storing
 * a disabled wifi config acts on connman only. Storing configs that need files fails where
 * /var/lib/connman is missing. The last test loads a wpa_supplicant file, edits it, stores it and
 * reloads it.
 */
package ch.schiller.services.embedded.net;

import static ch.schiller.services.embedded.net.StandInNetworkDaemons.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import ch.schiller.services.FxToolkit;
import ch.schiller.services.spi.net.EWifi8021xAuthentication;
import ch.schiller.services.spi.net.EWifiSecurity;
import ch.schiller.services.spi.net.INetworkConfigEthernet;
import ch.schiller.services.spi.net.INetworkConfigWifi;
import ch.schiller.services.spi.net.IpConfig;
import ch.schiller.services.spi.net.NetworkConfigException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The connman config classes write fixed paths under /var/lib/connman and have no setting to move
 * them; the tests therefore run only where that directory is missing and check what connman is
 * told over D-Bus and how writing fails there, never the files' content.
 */
class ConnmanNetworkConfigTest extends StandInNetworkDaemons {

    /** I3: the wifi configuration scans and lists the wifi networks of the allowed security types. */
    @Test
    void listsDiscoveredNetworksOfAllowedSecurity() throws Exception {
        connman.addTechnology("wifi", true);
        connman.addService("wifi_office", Map.of("Type", "wifi", "Name", "Office", "Security", List.of("psk")));
        connman.addService("wifi_corp", Map.of("Type", "wifi", "Name", "Corp", "Security", List.of("ieee8021x")));
        connman.addService("wifi_cafe", Map.of("Type", "wifi", "Name", "Cafe", "Security", List.of("none")));
        // This service has no Name.
        connman.addService("wifi_hidden", Map.of("Type", "wifi", "Security", List.of("psk")));
        // An ethernet service, which wifi discovery has to ignore.
        connman.addService("ethernet_cable", Map.of("Type", "ethernet", "Name", "Wired"));
        StandInNetworkDaemons.settle();
        manager = new ConnmanManager();
        // The allowed types match the psk and ieee8021x services; Cafe's "none" is not among them.
        final INetworkConfigWifi wifiConfig = new ConnmanNetworkConfigWifi(manager, EWifiSecurity.WPA_WPA2_Personal,
                EWifiSecurity.WPA2_Enterprise);

        // Cafe is refused for its security, the nameless and the ethernet service are left out,
        // and one scan is sent.
        assertEquals(Set.of("Office", "Corp"), wifiConfig.discoverNetworks());
        assertEquals(1, connman.scanCount("wifi"));
        connman.setTechnologyProperty("wifi", "Powered", false);
        waitUntil(() -> !manager.getTechnologyByType("wifi").orElseThrow().isPowered());
        assertEquals(Set.of("Office", "Corp"), wifiConfig.discoverNetworks());
        // With wifi powered off, discovery still returns the known networks but sends no further
        // scan.
        assertEquals(1, connman.scanCount("wifi"));
    }

    /** Disabling wifi drops the favorites and powers it off; enabling it or storing ethernet fails without connman's directory. */
    @Test
    void storesWifiStateThroughConnmanAndFailsWithoutConfigDirectory() throws Exception {
        // Skips the test on a machine that has a real connman directory.
        assumeFalse(Files.exists(Paths.get("/var/lib/connman")), "the machine's own connman configuration must not be touched");
        connman.addTechnology("wifi", true);
        final String office = connman.addService("wifi_office",
                Map.of("Type", "wifi", "Name", "Office", "Security", List.of("psk"), "State", "online", "Favorite", true));
        final String home = connman.addService("wifi_home",
                Map.of("Type", "wifi", "Name", "Home", "Security", List.of("psk"), "Favorite", true));
        StandInNetworkDaemons.settle();
        manager = new ConnmanManager();
        final INetworkConfigWifi wifiConfig = new ConnmanNetworkConfigWifi(manager);

        // The disabled config powers the technology off, disconnects the online service and drops
        // every favorite.
        wifiConfig.storeWifiConfiguration(INetworkConfigWifi.WifiConfig.createDisabledConfig());
        assertEquals(false, connman.technologyProperty("wifi", "Powered"));
        assertEquals("idle", connman.serviceProperty(office, "State"));
        assertEquals(false, connman.serviceProperty(office, "Favorite"));
        assertEquals(false, connman.serviceProperty(home, "Favorite"));

        final INetworkConfigWifi.WifiConfig enterprise = INetworkConfigWifi.WifiConfig.createWifiConfig("Corp",
                EWifiSecurity.WPA2_Enterprise, EWifi8021xAuthentication.PEAP, "secret", "user", null, null,
                IpConfig.createDHCPConfig(), false);
        // Storing the config fails without the directory, and wifi stays unpowered, so the failure
        // comes before any power-on.
        assertThrows(NetworkConfigException.class, () -> wifiConfig.storeWifiConfiguration(enterprise));
        assertEquals(false, connman.technologyProperty("wifi", "Powered"));
        final NetworkConfigException ethernetError = assertThrows(NetworkConfigException.class, () -> new ConnmanNetworkConfigEthernet()
                .storeEthernetConfig(INetworkConfigEthernet.EthernetConfig.createEthernetConfig(IpConfig.createDHCPConfig())));
        // The error message names the file that could not be written.
        assertTrue(ethernetError.getMessage().contains(ConnmanNetworkConfigEthernet.CONNMAN_ETHERNET_CONFIG_FILE));
    }

    /** The wpa_supplicant config file is read with its blocks, changed and written back. */
    @Test
    void readsChangesAndWritesWpaSupplicantConfig(@TempDir final Path folder) throws Exception {
        final Path file = folder.resolve("wpa_supplicant.conf");
        // A top-level setting, a comment, the country code and one network block.
        Files.writeString(file, "ctrl_interface=/var/run/wpa_supplicant\n# managed\ncountry=DE\nnetwork={\n  ssid=\"Office\"\n  psk=\"secret\"\n}\n");
        final WPASupplicantConfig config = new WPASupplicantConfig(file);
        config.load();
        assertEquals(EWPACountry.Germany, EWPACountry.fromCode(config.getStringValue(WPASupplicantConfig.SETTING_COUNTRY)));
        // Values are returned as written, so the quotes stay part of the ssid.
        assertEquals("\"Office\"", config.getStringValue("network", "ssid"));

        // The value comes first and the key path after it; a block's key is given as the block
        // name followed by the key.
        config.setStringValue(EWPACountry.Japan.getCode(), WPASupplicantConfig.SETTING_COUNTRY);
        // A null value removes the key, which then reads as null after reloading.
        config.setStringValue(null, "network", "psk");
        // A key that is not in the file yet is added.
        config.setStringValue("1", WPASupplicantConfig.SETTING_FAST_REAUTH);
        config.store();
        final WPASupplicantConfig reloaded = new WPASupplicantConfig(file);
        reloaded.load();
        assertEquals("JP", reloaded.getStringValue(WPASupplicantConfig.SETTING_COUNTRY));
        // Settings that were not touched survive the store and the reload.
        assertEquals("/var/run/wpa_supplicant", reloaded.getStringValue("ctrl_interface"));
        assertEquals("\"Office\"", reloaded.getStringValue("network", "ssid"));
        assertNull(reloaded.getStringValue("network", "psk"));
        assertEquals("1", reloaded.getStringValue(WPASupplicantConfig.SETTING_FAST_REAUTH));
        // An unknown code maps to Undefined instead of throwing.
        assertEquals(EWPACountry.Undefined, EWPACountry.fromCode("XX"));

        // several network blocks are all written back
        Files.writeString(file, "network={\n  ssid=\"Office\"\n}\nnetwork={\n  ssid=\"Home\"\n}\n");
        // The same config object loads the changed file; both network blocks have the same name
        // "network".
        config.load();
        config.store();
        final String stored = Files.readString(file);
        // Both blocks appear after storing.
        assertTrue(stored.contains("ssid=\"Office\"") && stored.contains("ssid=\"Home\""), stored);
    }
}

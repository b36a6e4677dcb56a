/*
 * Tests two value types without any platform code. For WifiConfig it checks the factories and
 * which settings each security and authentication mode asks for. For INetworkInterfaces it checks
 * the inherited name lookup, run over a plain observable list.
 */
package ch.schiller.services.spi.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ch.schiller.services.spi.net.INetworkConfigWifi.WifiConfig;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

class NetworkValueTypesTest {

    @Test
    void wifiConfigFactoriesAndWhatTheyNeed() {
        // The disabled config has no SSID, yet it still reports that a passphrase is needed; the
        // test pins that behaviour.
        final WifiConfig disabled = WifiConfig.createDisabledConfig();
        assertFalse(disabled.isWifiEnabled());
        assertNull(disabled.getSSID());
        assertTrue(disabled.needsPassphrase());

        // An open network with an empty passphrase needs none and counts as having none. The
        // trailing true comes back from isHidden.
        final WifiConfig open = WifiConfig.createWifiConfig("open", EWifiSecurity.NONE, null, "", null, null, null,
                IpConfig.createDHCPConfig(), true);
        assertTrue(open.isWifiEnabled());
        assertTrue(open.isHidden());
        assertFalse(open.needsPassphrase());
        assertFalse(open.hasPassphrase());
        assertNull(open.getAnonymousIdentity());

        // The ten-argument overload also carries the anonymous identity and the client and CA
        // certificate paths, and each is read back unchanged. Under EAP-TLS both a username and a
        // certificate are required.
        final WifiConfig tls = WifiConfig.createWifiConfig("corp", EWifiSecurity.WPA2_Enterprise,
                EWifi8021xAuthentication.EAP_TLS, "secret", "user", "anon", "client.pem", "ca.pem", null, false);
        assertEquals("corp", tls.getSSID());
        assertTrue(tls.needsUsername() && tls.hasUsername());
        assertTrue(tls.needsCertificate() && tls.hasCertificate());
        assertEquals("anon", tls.getAnonymousIdentity());
        assertEquals("client.pem", tls.getClientCertificate());
        assertEquals("ca.pem", tls.getCACertificate());

        // PEAP under the same security needs no certificate, and a null anonymous identity makes
        // hasAnonymousIdentity false.
        final WifiConfig peap = WifiConfig.createWifiConfig("corp", EWifiSecurity.WPA2_Enterprise,
                EWifi8021xAuthentication.PEAP, "secret", "user", null, null, null, false);
        assertFalse(peap.needsCertificate());
        assertFalse(peap.hasAnonymousIdentity());
    }

    @Test
    void networkInterfaceIsFoundByExactName() {
        // "eth0" appears twice, so the lookup must return the first match at index 0 and not the
        // later duplicate.
        final ObservableList<NetworkInterfaceInfo> list = FXCollections.observableArrayList(new Info("eth0"),
                new Info("wlan0"), new Info("eth0"));
        // Only these two methods are implemented, so getNetworkInterface comes from the
        // interface's default method, which is what this test exercises.
        final INetworkInterfaces interfaces = new INetworkInterfaces() {
            @Override
            public ObservableList<? extends NetworkInterfaceInfo> getNetworkInterfaces() {
                return list;
            }

            @Override
            public ReadOnlyBooleanProperty connectedProperty() {
                return new SimpleBooleanProperty();
            }
        };
        assertSame(list.get(0), interfaces.getNetworkInterface("eth0").orElseThrow());
        assertSame(list.get(1), interfaces.getNetworkInterface("wlan0").orElseThrow());
        // Matching is case-sensitive, and a null name gives an empty Optional rather than an
        // exception.
        assertTrue(interfaces.getNetworkInterface("ETH0").isEmpty());
        assertTrue(interfaces.getNetworkInterface(null).isEmpty());
    }

    /**
     * Passes the same string for both constructor values, which is enough for lookups by name.
     */
    private static final class Info extends NetworkInterfaceInfo {
        Info(final String name) {
            super(name, name);
        }
    }
}

/*
 * Exposes wireless LAN settings as observable properties mirroring the WifiConfig fields: SSID,
 * security mode, EAP method, credentials, certificates, hidden flag and the DHCP or static IPv4
 * values.
 */
package ch.schiller.services.spi.net;

import java.net.Inet4Address;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;

/**
 * Service provider interface for Wireless LAN settings.
 */
public interface WirelessLanSettingProvider {

    /**
     * The only writable property in this interface; every other setting is read-only to callers,
     * so the enabled flag is the one value they can switch here.
     */
    public ObjectProperty<Boolean> isEnabledProperty();

    public ReadOnlyObjectProperty<String> getSSIDProperty();

    public ReadOnlyObjectProperty<EWifiSecurity> getSecurityProperty();

    public ReadOnlyObjectProperty<String> getPasswordProperty();

    public ReadOnlyObjectProperty<String> getUserProperty();

    public ReadOnlyObjectProperty<String> getAnonymousIdentityProperty();

    public ReadOnlyObjectProperty<String> getClientCertificateProperty();

    public ReadOnlyObjectProperty<String> getCACertificateProperty();

    public ReadOnlyObjectProperty<Boolean> getUseDHCPProperty();

    public ReadOnlyObjectProperty<Inet4Address> getStaticIPProperty();

    public ReadOnlyObjectProperty<Inet4Address> getStaticSubnetMaskProperty();

    public ReadOnlyObjectProperty<Inet4Address> getStaticStandardGatewayProperty();

    public ReadOnlyObjectProperty<Inet4Address> getStaticDNSServerProperty();

    /**
     * Holds the 802.1x method as an EWifi8021xAuthentication value.
     */
    public ReadOnlyObjectProperty<EWifi8021xAuthentication> getEAPProperty();

    public ReadOnlyObjectProperty<Boolean> getSSIDHiddenProperty();
}

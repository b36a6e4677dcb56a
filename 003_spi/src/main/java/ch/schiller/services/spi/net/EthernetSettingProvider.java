/*
 * Exposes Ethernet settings as read-only observable properties: whether DHCP is used, and the
 * static IPv4 address, subnet mask, standard gateway and DNS server values.
 */
package ch.schiller.services.spi.net;

import java.net.Inet4Address;

import javafx.beans.property.ReadOnlyObjectProperty;

/**
 * Service provider interface for Ethernet settings.
 */
public interface EthernetSettingProvider {
    public ReadOnlyObjectProperty<Boolean> getUseDHCPProperty();

    public ReadOnlyObjectProperty<Inet4Address> getStaticIPProperty();

    public ReadOnlyObjectProperty<Inet4Address> getStaticSubnetMaskProperty();

    public ReadOnlyObjectProperty<Inet4Address> getStaticStandardGatewayProperty();

    public ReadOnlyObjectProperty<Inet4Address> getStaticDnsServerProperty();

}

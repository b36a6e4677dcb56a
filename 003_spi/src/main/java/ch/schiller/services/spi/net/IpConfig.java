/*
 * Holds an immutable IPv4 setup that either uses DHCP or carries a static address, subnet mask,
 * default gateway and DNS server. The constructor is private, so instances come only from the two
 * static factories; WifiConfig and EthernetConfig each hold one.
 */
package ch.schiller.services.spi.net;

import java.net.Inet4Address;

public final class IpConfig {
    private final boolean useDHCP;
    private final Inet4Address staticAddress;
    private final Inet4Address subnetMask;
    private final Inet4Address defaultGatewayAddress;
    private final Inet4Address dnsAddress;

    private IpConfig(final boolean useDHCP, final Inet4Address staticAddress, final Inet4Address subnetMask,
                     final Inet4Address defaultGatewayAddress, final Inet4Address dnsAddress) {
        this.useDHCP = useDHCP;
        this.staticAddress = staticAddress;
        this.subnetMask = subnetMask;
        this.defaultGatewayAddress = defaultGatewayAddress;
        this.dnsAddress = dnsAddress;
    }

    /**
     * All four addresses are null in this config; isUseDHCP tells a caller whether the address
     * getters carry values.
     */
    public static IpConfig createDHCPConfig() {
        return new IpConfig(true, null, null, null, null);
    }

    /**
     * Sets useDHCP to false and stores the four arguments as given; none is checked for null.
     */
    public static IpConfig createStaticConfig(final Inet4Address staticAddress, final Inet4Address subnetMask,
                                              final Inet4Address defaultGatewayAddress, final Inet4Address dnsAddress) {
        return new IpConfig(false, staticAddress, subnetMask, defaultGatewayAddress, dnsAddress);
    }

    public boolean isUseDHCP() {
        return this.useDHCP;
    }

    public Inet4Address getStaticAddress() {
        return this.staticAddress;
    }

    public Inet4Address getSubnetMask() {
        return this.subnetMask;
    }

    public Inet4Address getDefaultGatewayAddress() {
        return this.defaultGatewayAddress;
    }

    public Inet4Address getDnsAddress() {
        return this.dnsAddress;
    }
}

/*
 * Mirrors one named network interface into the inherited properties: up state, first IPv4 address,
 * MAC address text and availability. Each update looks the interface up by name again, then
 * derives availability from the up state and the presence of an IPv4 address. The constructor runs
 * update once, so a new object already holds current values, and the MAC formatting method is
 * protected so subclasses can supply that text another way.
 */
package ch.schiller.services.net.impl;

import ch.schiller.services.spi.net.NetworkInterfaceInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic implementation which is based on {@link NetworkInterface}
 */
public class JavaNetworkInterfaceInfo extends NetworkInterfaceInfo {
    private static final Logger LOG = LoggerFactory.getLogger(JavaNetworkInterfaceInfo.class);

    private NetworkInterface cachedNetworkInterface;

    public JavaNetworkInterfaceInfo(String name, String displayName) {
        super(name, displayName);
        update();
    }

    public boolean exists() {
        // True when a lookup by name finds the interface; if the lookup throws, the last interface
        // found is used instead.
        return getNetworkInterface() != null;
    }

    /**
     * Updates all fields of this object
     */
    public final void update() {
        final NetworkInterface networkInterface = getNetworkInterface();
        updateIsUp(networkInterface);
        updateIPv4Address(networkInterface);
        macAddress.set(getMACAddressString(networkInterface));

        final boolean networkAvailable = isUp() && getIPv4Address().isPresent();
        // Compared with the current value so that the debug line is written only when availability
        // actually changes.
        if (networkAvailable != available.get()) {
            LOG.debug(
                    "Change availability of interface {} ({}) to {}",
                    getName(), getIPv4Address().orElse(null), networkAvailable
            );
            available.set(networkAvailable);
        }
    }

    private void updateIsUp(NetworkInterface networkInterface) {
        try {
            // A missing interface counts as down, and if the up check fails the state is set to
            // down rather than left as it was.
            interfaceUp.set(networkInterface != null && networkInterface.isUp());
        } catch (SocketException ex) {
            interfaceUp.set(false);
            LOG.error("Error checking if network interface {} is up", getName(), ex);
        }
    }

    private void updateIPv4Address(NetworkInterface networkInterface) {
        Inet4Address ipv4 = null;
        try {
            // Only the first IPv4 address in enumeration order is kept; an interface that is down
            // or missing, or whose check fails, ends with no address and so is unavailable.
            if (networkInterface != null && networkInterface.isUp()) {
                final Enumeration<InetAddress> addressEnumerator = networkInterface.getInetAddresses();
                while (addressEnumerator.hasMoreElements()) {
                    final InetAddress address = addressEnumerator.nextElement();
                    if (address instanceof Inet4Address) {
                        ipv4 = (Inet4Address)address;
                        break;
                    }
                }
            }
        } catch (SocketException ex) {
            LOG.error("Error looking up IPv4 address for {}", getName(), ex);
        }
        ipv4Address.set(ipv4);
    }

    protected String getMACAddressString(NetworkInterface networkInterface) {
        try {
            if (networkInterface == null) {
                return "--:--:--:--:--:--";
            }
            final byte[] hwAddr = networkInterface.getHardwareAddress();
            if (hwAddr == null) {
                return "--:--:--:--:--:--";
            }
            // A negative byte formats as its unsigned value, so -1 becomes FF; a missing
            // interface, a missing hardware address or a failed read all give the dashed
            // placeholder instead.
            return String.format(
                    "%02X:%02X:%02X:%02X:%02X:%02X",
                    hwAddr[0], hwAddr[1], hwAddr[2], hwAddr[3], hwAddr[4], hwAddr[5]
            );
        } catch (SocketException ex) {
            LOG.error("Error fetching MAC address for {}", getName(), ex);
            return "--:--:--:--:--:--";
        }
    }

    private NetworkInterface getNetworkInterface() {
        // Looked up on every call: a NetworkInterface keeps the addresses it was created with.
        try {
            // A null result means the interface no longer exists and clears the cached value; an
            // exception keeps the previously found interface.
            cachedNetworkInterface = NetworkInterface.getByName(getName());
        } catch (SocketException ex) {
            LOG.error("Error fetching network interface for {}", getName(), ex);
        }
        return cachedNetworkInterface;
    }
}

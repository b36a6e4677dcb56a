package ch.schiller.services.spi.net;

import java.util.Objects;
import java.util.Optional;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.collections.ObservableList;

/**
 * Service (interface) to provide detailed network interface information.
 *
 */
public interface INetworkInterfaces {

    /**
     * Returns the list of network interfaces.
     *
     * @return an observable list of {@link NetworkInterfaceInfo}
     */
    public ObservableList<? extends NetworkInterfaceInfo> getNetworkInterfaces();

    /**
     * @return property with the connection state
     */
    public ReadOnlyBooleanProperty connectedProperty();

    /**
     * Helper to get a network interface by name.
     *
     * @param interfaceName case-sensitive name of the network interface ("eth0" e.g.)
     * @return the first matching interface, or an empty {@link Optional}
     */
    public default Optional<? extends NetworkInterfaceInfo> getNetworkInterface(final String interfaceName) {
        // The name match is exact and null-tolerant; with duplicate names the first in list order
        // wins.
        return getNetworkInterfaces().stream().filter(iface -> Objects.equals(interfaceName, iface.getName()))
                .findFirst();
    }
}

/*
 * Base class describing one network interface as JavaFX properties that observers can bind to.
 * Name and display name are fixed at construction; availability, up state, IPv4 address and MAC
 * address are protected writable properties that subclasses update, while callers get only
 * read-only views and plain getters. INetworkInterfaces lists these objects and looks one up by
 * name.
 */
package ch.schiller.services.spi.net;

import java.net.Inet4Address;
import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public abstract class NetworkInterfaceInfo {

    /**
     * Placeholder value held by macAddress until a subclass sets a real address.
     */
    protected static final String UNKNOWN_MAC_ADDRESS = "--:--:--:--:--:--";

    /**
     * Created as writable properties but stored under read-only types and never set again, so the
     * name and display name stay constant for the object's lifetime.
     */
    private final ReadOnlyStringProperty name;
    private final ReadOnlyStringProperty displayName;

    protected final BooleanProperty available = new SimpleBooleanProperty();
    protected final ObjectProperty<Inet4Address> ipv4Address = new SimpleObjectProperty<>();
    protected final BooleanProperty interfaceUp = new SimpleBooleanProperty();
    protected final StringProperty macAddress = new SimpleStringProperty(UNKNOWN_MAC_ADDRESS);

    public NetworkInterfaceInfo(final String name, final String displayName) {
        this.name = new SimpleStringProperty(name);
        this.displayName = new SimpleStringProperty(displayName);
    }

    public ReadOnlyStringProperty nameProperty() {
        return this.name;
    }

    public String getName() {
        return this.name.get();
    }

    public ReadOnlyStringProperty displayNameProperty() {
        return this.displayName;
    }

    public String getDisplayName() {
        return this.displayName.get();
    }

    public ReadOnlyBooleanProperty availableProperty() {
        return this.available;
    }

    public boolean isAvailable() {
        return this.available.get();
    }

    public ReadOnlyBooleanProperty upProperty() {
        return this.interfaceUp;
    }

    public boolean isUp() {
        return this.interfaceUp.get();
    }

    public ReadOnlyObjectProperty<Inet4Address> ipv4AddressProperty() {
        return this.ipv4Address;
    }


    /**
     * Wraps the property value so that an unset address comes back as an empty Optional instead of
     * null.
     */
    public Optional<Inet4Address> getIPv4Address() {
        return Optional.ofNullable(this.ipv4Address.get());
    }

    public ReadOnlyStringProperty macAddressProperty() {
        return this.macAddress;
    }

    public String getMacAddress() {
        return this.macAddress.get();
    }
}

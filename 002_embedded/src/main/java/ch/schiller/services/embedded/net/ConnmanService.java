package ch.schiller.services.embedded.net;

import ch.schiller.services.embedded.dbus.FilteredSignalHandler;
import ch.schiller.services.embedded.net.dbus.DConnmanService;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;

import org.freedesktop.dbus.DBusPath;
import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.types.Variant;

/**
 * Access to a connection service controlled by Connman.
 *
 */
public final class ConnmanService {

    /**
     * Network technology for WIFI connections.
     */
    public static final String TYPE_WIFI = "wifi";

    /**
     * Network technology for wired connections (e.g. Ethernet).
     */
    public static final String TYPE_WIRED = "ethernet";

    /**
     * Service availability state idle.
     */
    public static final String STATE_IDLE = "idle";

    /**
     * Service availability state failure.
     */
    public static final String STATE_FAILURE = "failure";

    /**
     * Service availability state association.
     */
    public static final String STATE_ASSOCIATION = "association";

    /**
     * Service availability state configuration.
     */
    public static final String STATE_CONFIG = "configuration";

    /**
     * Service availability state ready.
     */
    public static final String STATE_READY = "ready";

    /**
     * Service availability state disconnect.
     */
    public static final String STATE_DISCONNECT = "disconnect";

    /**
     * Service availability state online.
     */
    public static final String STATE_ONLINE = "online";

    private final DBusConnection dbusConn;
    private final DBusPath servicePath;
    private final DConnmanService serviceAPI;
    private final NamedProperties propertyHandler;

    private final ReadOnlyObjectProperty<String> state;
    private final ReadOnlyObjectProperty<String> error;
    private final ReadOnlyObjectProperty<String> name;
    private final ReadOnlyObjectProperty<String> type;
    private final ReadOnlyObjectProperty<Byte> strength;
    private final ReadOnlyObjectProperty<Boolean> favorite;
    private final ReadOnlyObjectProperty<Boolean> immutable;
    private final ObjectProperty<Boolean> autoconnect;
    private final ReadOnlyObjectProperty<Boolean> roaming;
    private final ReadOnlyObjectProperty<List<String>> security;
    private final ReadOnlyObjectProperty<List<String>> nameservers;
    private final ReadOnlyObjectProperty<List<String>> timeservers;
    private final ReadOnlyObjectProperty<List<String>> domains;

    private final StringProperty ethernetInterface = new SimpleStringProperty();
    private final StringProperty ipv4Method = new SimpleStringProperty();
    private final StringProperty ipv4Address = new SimpleStringProperty();
    private final StringProperty ipv4Netmask = new SimpleStringProperty();
    private final StringProperty ipv4Gateway = new SimpleStringProperty();
    private final IntegerProperty errorClearCount = new SimpleIntegerProperty();
    private final BooleanProperty connected;

    private final FilteredSignalHandler<DConnmanService.PropertyChanged> propertyChangeHandler;

    /**
     * Initializes the service representation.
     *
     * @param dbusConn The DBus connection.
     * @param servicePath The service path on DBus.
     * @param properties The service properties.
     * @throws DBusException Thrown if an error occurs while communicating with
     *             the service.
     */
    public ConnmanService(DBusConnection dbusConn, DBusPath servicePath, Map<CharSequence, Variant<?>> properties)
            throws DBusException {
        this.dbusConn = dbusConn;
        this.servicePath = servicePath;
        this.serviceAPI = dbusConn.getRemoteObject(ConnmanManager.BUSNAME, servicePath.getPath(), DConnmanService.class);

        propertyHandler = new NamedProperties(servicePath);
        state = propertyHandler.registerProperty("State");
        error = propertyHandler.registerProperty("Error");
        name = propertyHandler.registerProperty("Name");
        type = propertyHandler.registerProperty("Type");
        strength = propertyHandler.registerProperty("Strength");
        favorite = propertyHandler.registerProperty("Favorite");
        immutable = propertyHandler.registerProperty("Immutable");
        // AutoConnect is the only writable property. Setting it is sent to Connman through
        // SetProperty.
        autoconnect = propertyHandler.registerWritableProperty("AutoConnect", serviceAPI::SetProperty);
        roaming = propertyHandler.registerProperty("Roaming");
        security = propertyHandler.registerProperty("Security");
        nameservers = propertyHandler.registerProperty("Nameservers");
        timeservers = propertyHandler.registerProperty("Timeservers");
        domains = propertyHandler.registerProperty("Domains");
        final ReadOnlyObjectProperty<Map<String, Variant<?>>> ethernet = propertyHandler.registerProperty("Ethernet");
        final ReadOnlyObjectProperty<Map<String, Variant<?>>> ipv4 = propertyHandler.registerProperty("IPv4");
        ethernetInterface.bind(objectBinding(ethernet, "Interface"));
        ipv4Method.bind(objectBinding(ipv4, "Method"));
        ipv4Address.bind(objectBinding(ipv4, "Address"));
        ipv4Netmask.bind(objectBinding(ipv4, "Netmask"));
        ipv4Gateway.bind(objectBinding(ipv4, "Gateway"));

        connected = new SimpleBooleanProperty();
        // Being connected means the state is "ready" or "online". Every other state, including a
        // null state before the first update, counts as not connected.
        connected.bind(stateProperty().isEqualTo(STATE_READY).or(stateProperty().isEqualTo(STATE_ONLINE)));

        // Properties are filled in from the initial snapshot before the signal handler is
        // installed. Changes that arrive later are applied on the JavaFX thread.
        this.propertyHandler.updateProperties(properties);

        propertyChangeHandler = FilteredSignalHandler.installFXHandler(dbusConn, DConnmanService.PropertyChanged.class, serviceAPI, signal -> {
            propertyHandler.updateProperty(signal.getPropertyName(), signal.getPropertyValue());
        });
    }

    @SuppressWarnings("unchecked")
    private <T> ObjectBinding<T> objectBinding(ObservableValue<Map<String, Variant<?>>> map, String key) {
        return Bindings.createObjectBinding(() -> {
            Variant<?> value = map.getValue() != null ? map.getValue().get(key) : null;
            return (T) (value != null ? value.getValue() : null);
        }, map);
    }

    /**
     * @return The service's path on DBus.
     */
    public DBusPath getServicePath() {
        return servicePath;
    }

    /**
     * @return Returns the connected property.
     *             This property is bound to the states {@code ready} or {@code online}.
     */
    public ReadOnlyBooleanProperty connectedProperty() {
        return connected;
    }

    /**
     * @return Whether this is a connected service.
     *             This is the value based on {@link #connectedProperty()}.
     */
    public boolean isConnected() {
        return connected.get();
    }

    /**
     * Returns the current service state.
     * <p>
     * Possible values are:
     * <ul>
     * <li>{@link #STATE_IDLE}</li>
     * <li>{@link #STATE_FAILURE}</li>
     * <li>{@link #STATE_ASSOCIATION}</li>
     * <li>{@link #STATE_CONFIG}</li>
     * <li>{@link #STATE_READY}</li>
     * <li>{@link #STATE_DISCONNECT}</li>
     * <li>{@link #STATE_ONLINE}</li>
     * </ul>
     *
     * @return Returns the service state.
     */
    public ReadOnlyObjectProperty<String> stateProperty() {
        return state;
    }

    /** @return Returns the _State_ property. */
    public String getState() {
        return state.get();
    }

    /** @return Returns the _Error_ property. */
    public ReadOnlyObjectProperty<String> errorProperty() {
        return error;
    }

    /** @return Returns the _Name_ property. */
    public ReadOnlyObjectProperty<String> nameProperty() {
        return name;
    }

    /** @return Returns the _Name_ property. */
    public String getName() {
        return name.get();
    }

    /** @return Returns the _Type_ property. */
    public ReadOnlyObjectProperty<String> typeProperty() {
        return type;
    }

    /** @return Returns the _Type_ property. */
    public String getType() {
        return type.get();
    }

    /** @return Whether this is a WIFI service. */
    public boolean isWifi() {
        return TYPE_WIFI.equals(getType());
    }

    /**
     * The signal strength of a service.
     *
     * @return Returns the _Strength_ property.
     */
    public ReadOnlyObjectProperty<Byte> strengthProperty() {
        return strength;
    }

    /**
     * The signal strength of a service.
     *
     * @return Returns the _Strength_ value, or 0 if not set.
     */
    public byte getStrength() {
        Byte value = strength.get();
        // A missing strength reads as 0 instead of causing a NullPointerException when unboxing.
        return value != null ? value : 0;
    }

    /** @return Returns the _Favorite_ property. */
    public ReadOnlyObjectProperty<Boolean> favoriteProperty() {
        return favorite;
    }

    /** @return Whether this is a favorite service. */
    public boolean isFavorite() {
        // Unboxing fails if Connman has not reported Favorite for this service.
        return favorite.get();
    }

    /** @return Returns the _Immutable_ property. */
    public ReadOnlyObjectProperty<Boolean> immutableProperty() {
        return immutable;
    }

    /**
     * Indicates whether this service should be automatically connected if the
     * service is available.
     *
     * @return The _AutoConnect_ property.
     */
    public ReadOnlyObjectProperty<Boolean> autoconnectProperty() {
        return autoconnect;
    }

    /**
     * Indicates whether this service should be automatically connected if the
     * service is available.
     *
     * @return The _AutoConnect_ value of this service.
     */
    public boolean isAutoconnect() {
        // Unboxing fails if Connman has not reported AutoConnect for this service.
        return autoconnect.get();
    }

    /** @return Returns the _Roaming_ property. */
    public ReadOnlyObjectProperty<Boolean> roamingProperty() {
        return roaming;
    }

    /** @return Returns the _Security_ property. */
    public ReadOnlyObjectProperty<List<String>> securityProperty() {
        return security;
    }

    /** @return Returns the _Nameservers_ property. */
    public ReadOnlyObjectProperty<List<String>> nameserversProperty() {
        return nameservers;
    }

    /** @return Returns the _Timeservers_ property. */
    public ReadOnlyObjectProperty<List<String>> timeserversProperty() {
        return timeservers;
    }

    /** @return Returns the _Domains_ property. */
    public ReadOnlyObjectProperty<List<String>> domainsProperty() {
        return domains;
    }

    /**
     * @return Returns the _Ethernet.Interface_ property.
     */
    public ReadOnlyStringProperty ethernetInterfaceProperty() {
        return ethernetInterface;
    }

    /**
     * @return Returns the _IPv4.Method_ property.
     */
    public ReadOnlyStringProperty ipv4MethodProperty() {
        return ipv4Method;
    }

    /**
     * @return Returns the _IPv4.Address_ property.
     */
    public ReadOnlyStringProperty ipv4AddressProperty() {
        return ipv4Address;
    }

    /**
     * @return Returns the _IPv4.Netmask_ property.
     */
    public ReadOnlyStringProperty ipv4NetmaskProperty() {
        return ipv4Netmask;
    }

    /**
     * @return Returns the _IPv4.Gateway_ property.
     */
    public ReadOnlyStringProperty ipv4GatewayProperty() {
        return ipv4Gateway;
    }

    /**
     * Connect to the service.
     */
    public void connect() {
        serviceAPI.Connect();
    }

    /**
     * Disconnect from the service.
     */
    public void disconnect() {
        serviceAPI.Disconnect();
    }

    /**
     * Removes the service.
     */
    public void remove() {
        serviceAPI.Remove();
    }

    /**
     * Cleans up the object and all its references.
     *
     * @throws DBusException Thrown if an error occurs while communicating with
     *             the server.
     */
    public void destroy() throws DBusException {
        // The handler must be removed when the service is dropped. Otherwise signals keep updating
        // this object and keep it reachable.
        dbusConn.removeSigHandler(DConnmanService.PropertyChanged.class, serviceAPI, propertyChangeHandler);
    }

    /**
     * Clears the error property.
     * <p>
     * If called from other than the JavaFX application thread, the call
     * is posted to that thread. Thus, the reset may occur later if called from
     * code running in another thread.
     */
    public void clearError() {
        // The count is only changed on the JavaFX thread, where the other properties are also
        // updated. Calls from other threads are re-posted to that thread.
        if (Platform.isFxApplicationThread()) {
            serviceAPI.ClearProperty("Error");

            // Signal the reset to listeners independently of Connman's property update
            errorClearCount.set(errorClearCount.get() + 1);
        } else {
            Platform.runLater(this::clearError);
        }
    }

    /**
     * The value changes whenever the error property is reset.
     *
     * @return The property.
     */
    public ReadOnlyIntegerProperty errorClearCountProperty() {
        return errorClearCount;
    }

    /**
     * Identity depends only on the DBus path, so two instances for the same Connman service are
     * equal, whatever their property values are.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 67 * hash + Objects.hashCode(servicePath);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        final ConnmanService other = (ConnmanService) obj;
        if (!Objects.equals(this.servicePath, other.servicePath)) {
            return false;
        }

        return true;
    }
}

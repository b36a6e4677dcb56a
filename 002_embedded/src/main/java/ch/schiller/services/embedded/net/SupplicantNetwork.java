/*
 * Represents one wpa_supplicant network object at a fixed D-Bus path and exposes its Enabled flag
 * plus an SSID derived from its Properties map. The ssid property is bound to the Properties
 * property, so it recomputes whenever that map is replaced. destroy releases the property holder.
 */
package ch.schiller.services.embedded.net;

import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.freedesktop.dbus.DBusPath;
import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.types.Variant;

public class SupplicantNetwork
{
    public static final String DBUS_IFACE_NAME = "fi.w1.wpa_supplicant1.Network";

    private final DBusPath networkPath;
    private final ObjectPropertiesHolder propertiesHolder;
    private final ObjectProperty<Boolean> enabled;
    private final ObjectProperty<Map<String, Variant<Object>>> properties;
    private final StringProperty ssid = new SimpleStringProperty();

    SupplicantNetwork(final DBusConnection dbusConn, final DBusPath networkPath) throws DBusException
    {
        this.networkPath = networkPath;

        propertiesHolder = new ObjectPropertiesHolder(dbusConn, SupplicantManager.BUSNAME, DBUS_IFACE_NAME,
                networkPath);
        enabled = propertiesHolder.createProperty("Enabled");
        properties = propertiesHolder.createProperty("Properties");

        // The binding calls extractSSID again each time properties is invalidated; while bound,
        // ssid cannot be set directly, which is why it is handed out read-only.
        ssid.bind(Bindings.createStringBinding(this::extractSSID, properties));
    }

    public DBusPath getPath()
    {
        return networkPath;
    }

    public ObjectProperty<Boolean> enabledProperty()
    {
        return enabled;
    }

    public ReadOnlyStringProperty ssidProperty()
    {
        return ssid;
    }

    public void destroy() throws DBusException
    {
        propertiesHolder.destroy();
    }

    @SuppressWarnings("FeatureEnvy")
    public String extractSSID()
    {
        // A null map gives a null SSID, and so does a map without an "ssid" key.
        final Map<String, ?> values = properties.get();
        // dbus-java hands the values unwrapped when read with Get, as Variants when they come with
        // PropertiesChanged. Returns the SSID as wpa_supplicant reports it, not decoded.
        Object ssid = values != null ? values.get("ssid") : null;
        if (ssid instanceof Variant)
        {
            ssid = ((Variant<?>) ssid).getValue();
        }
        // Example: a Variant holding "home" is unwrapped to "home"; a value of any other type is
        // turned into text with toString.
        return ssid != null ? ssid.toString() : null;
    }
}

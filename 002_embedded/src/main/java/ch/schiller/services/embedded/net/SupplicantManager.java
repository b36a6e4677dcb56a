/*
 * Keeps a JavaFX-observable list of wpa_supplicant interfaces in step with the D-Bus system bus,
 * and exposes three supplicant-wide debug settings as properties. The constructor opens the
 * connection, creates the debug properties, registers handlers for the interface-added and
 * interface-removed signals, and then seeds the list from the current "Interfaces" property.
 * Signal callbacks are moved to the JavaFX thread with Platform.runLater, while seeding runs on
 * the constructing thread. Both paths meet in the synchronized add and remove methods, which key
 * interfaces by D-Bus path. close tears down in reverse order of setup.
 */
package ch.schiller.services.embedded.net;

import ch.schiller.services.embedded.dbus.FilteredSignalHandler;
import ch.schiller.services.embedded.net.dbus.DSupplicant;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.freedesktop.dbus.DBusPath;
import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.interfaces.Properties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Access method for wpa_supplicant via DBus
 */
@SuppressWarnings("UnusedDeclaration")
public final class SupplicantManager implements AutoCloseable
{
    private static final Logger LOG = LoggerFactory.getLogger(SupplicantManager.class);

    public static final String BUSNAME = "fi.w1.wpa_supplicant1";
    public static final String DBUS_OBJECT_PATH = "/fi/w1/wpa_supplicant1";
    public static final String DBUS_IFACE_NAME = "fi.w1.wpa_supplicant1";

    private final DBusConnection dbusConn;
    private final ObjectPropertiesHolder propertiesHolder;
    /**
     * Changed only inside the synchronized interfaceAdded and interfaceRemoved, so listeners get
     * change events on the thread that made the change.
     */
    private final ObservableList<SupplicantInterface> interfaces = FXCollections.observableArrayList();
    /**
     * Unmodifiable live view of interfaces: it reflects every add and remove and forwards change
     * events, but callers cannot change the list through it.
     */
    private final ObservableList<SupplicantInterface> readOnlyInterfaces = FXCollections.unmodifiableObservableList(
            interfaces);

    private final ObjectProperty<Boolean> debugTimestamp;
    private final ObjectProperty<String> debugLevel;
    private final ObjectProperty<Boolean> debugShowKeys;

    private final FilteredSignalHandler<DSupplicant.InterfaceAdded> interfaceAddedHandler;
    private final FilteredSignalHandler<DSupplicant.InterfaceRemoved> interfaceRemovedHandler;

    /**
     * Create a new instance
     * @throws DBusException if something went wrong
     */
    public SupplicantManager() throws DBusException
    {
        dbusConn = DBusConnection.getConnection(DBusConnection.DBusBusType.SYSTEM);

        propertiesHolder = new ObjectPropertiesHolder(dbusConn, BUSNAME, DBUS_IFACE_NAME, new DBusPath(
                DBUS_OBJECT_PATH));
        // Each name is a wpa_supplicant D-Bus property, and the generic type of the target field
        // sets the value type.
        debugLevel = propertiesHolder.createProperty("DebugLevel");
        debugTimestamp = propertiesHolder.createProperty("DebugTimestamp");
        debugShowKeys = propertiesHolder.createProperty("DebugShowKeys");

        final DBusPath rootPath = new DBusPath(DBUS_OBJECT_PATH);
        // Handlers are registered before the existing interfaces are read, so an interface that
        // appears in between is not lost; if it then arrives twice, the path check in
        // interfaceAdded drops the second one.
        interfaceAddedHandler = new FilteredSignalHandler<>(DSupplicant.InterfaceAdded.class, rootPath,
                s -> Platform.runLater(() -> interfaceAdded(s.path)));
        dbusConn.addSigHandler(DSupplicant.InterfaceAdded.class, interfaceAddedHandler);

        interfaceRemovedHandler = new FilteredSignalHandler<>(DSupplicant.InterfaceRemoved.class, rootPath,
                s -> Platform.runLater(() -> interfaceRemoved(s.path)));
        dbusConn.addSigHandler(DSupplicant.InterfaceRemoved.class, interfaceRemovedHandler);

        // Add already existing interfaces
        final Properties dbusProperties = dbusConn.getRemoteObject(BUSNAME, DBUS_OBJECT_PATH, Properties.class);
        // The generic Get result is assigned to a List of DBusPath unchecked, and null is allowed
        // for.
        final List<DBusPath> existingIfaces = dbusProperties.Get(DBUS_IFACE_NAME, "Interfaces");
        LOG.debug("Existing wifi interfaces: {}", existingIfaces);
        if (existingIfaces != null)
        {
            // These adds run on the constructing thread, not on the JavaFX thread.
            existingIfaces.forEach(this::interfaceAdded);
        }
    }

    @SuppressWarnings("FeatureEnvy")
    private synchronized void interfaceAdded(final DBusPath interfacePath)
    {
        try
        {
            LOG.debug("Added wifi interface {}", interfacePath);
            // Linear scan by path keeps at most one entry per interface path, so a signal for an
            // interface already added from the initial read is ignored.
            for (final SupplicantInterface iface : interfaces)
            {
                if (Objects.equals(iface.getInterfacePath(), interfacePath))
                {
                    LOG.info("Wifi interface {} already in list", interfacePath);
                    return;
                }
            }
            // If the SupplicantInterface constructor throws, nothing is added.
            interfaces.add(new SupplicantInterface(dbusConn, interfacePath));
        }
        catch (final DBusException ex)
        {
            // The error is logged and not rethrown, so the seeding loop in the constructor goes on
            // with the next path.
            LOG.error("Error while adding wifi interface {}", interfacePath, ex);
        }
    }

    @SuppressWarnings("FeatureEnvy")
    public synchronized void interfaceRemoved(final DBusPath interfacePath)
    {
        try
        {
            LOG.debug("Removed wifi interface {}", interfacePath);
            // An explicit iterator is used because entries are removed during the scan; every
            // entry with a matching path is removed.
            for (final Iterator<SupplicantInterface> iterator = interfaces.iterator(); iterator.hasNext(); )
            {
                final SupplicantInterface iface = iterator.next();
                if (Objects.equals(iface.getInterfacePath(), interfacePath))
                {
                    // The entry leaves the list before destroy, so if destroy throws it is already
                    // gone, and the scan stops at that exception.
                    iterator.remove();
                    iface.destroy();
                }
            }
        }
        catch (final DBusException ex)
        {
            LOG.error("Error while removing wifi interface {}", interfacePath, ex);
        }
    }

    public ObservableList<SupplicantInterface> getInterfaces()
    {
        return readOnlyInterfaces;
    }

    public ObjectProperty<String> debugLevelProperty()
    {
        return debugLevel;
    }

    public ObjectProperty<Boolean> debugTimestampProperty()
    {
        return debugTimestamp;
    }

    public ObjectProperty<Boolean> debugShowKeysProperty()
    {
        return debugShowKeys;
    }

    /**
     * If any step throws, the steps after it are skipped, including closing the connection; the
     * interfaces are destroyed but stay in the list.
     */
    @Override
    public void close() throws Exception
    {
        // Handlers are removed, and the property holder and the listed interfaces destroyed,
        // before the connection closes, so no callback runs against a closed connection.
        dbusConn.removeSigHandler(DSupplicant.InterfaceAdded.class, interfaceAddedHandler);
        dbusConn.removeSigHandler(DSupplicant.InterfaceRemoved.class, interfaceRemovedHandler);
        propertiesHolder.destroy();
        for (final SupplicantInterface iface : interfaces)
        {
            iface.destroy();
        }
        dbusConn.close();
    }
}

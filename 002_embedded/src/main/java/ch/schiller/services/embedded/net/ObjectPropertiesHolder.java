/*
 * Mirrors the D-Bus properties of one remote object as JavaFX properties. The constructor obtains
 * a Properties proxy and registers a PropertiesChanged handler filtered to the object path.
 * createProperty builds a DBusProperty whose reads call Get and whose writes call Set on that
 * proxy, and records it by name. Change signals are applied to the matching registered properties
 * on the JavaFX thread, and destroy unregisters the handler.
 */
package ch.schiller.services.embedded.net;

import ch.schiller.services.embedded.dbus.DBusProperty;
import ch.schiller.services.embedded.dbus.FilteredSignalHandler;

import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;

import org.freedesktop.dbus.DBusPath;
import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.interfaces.Properties;
import org.freedesktop.dbus.types.Variant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ObjectPropertiesHolder {
   private static final Logger LOG = LoggerFactory.getLogger(ObjectPropertiesHolder.class);
   
   private final DBusConnection dbusConn;
   private final String interfaceName;
   private final DBusPath objectPath;
   private final Properties dbusProperties;
   /**
    * Keyed by D-Bus property name; creating a second property with the same name replaces the
    * first here, so only the newer one receives change signals.
    */
   private final Map<String, DBusProperty<?>> registeredProperties = new HashMap<>();
   private final FilteredSignalHandler<Properties.PropertiesChanged> signalHandler;

   public ObjectPropertiesHolder(DBusConnection dbusConn, String busName, String interfaceName, DBusPath objectPath) throws DBusException {
      this.dbusConn = dbusConn;
      this.interfaceName = interfaceName;
      this.objectPath = objectPath;
      this.dbusProperties = dbusConn.getRemoteObject(busName, objectPath.getPath(), Properties.class);

      this.signalHandler = new FilteredSignalHandler<>(Properties.PropertiesChanged.class, objectPath, this::propertiesChanged);
      dbusConn.addSigHandler(Properties.PropertiesChanged.class, signalHandler);
   }
   
   public void destroy() throws DBusException{
      dbusConn.removeSigHandler(Properties.PropertiesChanged.class, signalHandler);
   }

   public <T> ObjectProperty<T> createProperty(String propertyName) {
      DBusProperty<T> dbusProperty = new DBusProperty<>(objectPath, propertyName,
            name -> {
               return dbusProperties.Get(interfaceName, name);
            }, (name, value) -> {
               setValue(interfaceName, name, value);
            });
      registeredProperties.put(propertyName, dbusProperty);
      return dbusProperty;
   }

   /**
    * Any failure of the remote Set is logged and swallowed, so a write through a property setter
    * never throws to its caller.
    */
   private void setValue(String iface, String name, Object value) {
      try {
         LOG.info("Set DBus value {}={} on {}", name, value, iface);
         dbusProperties.Set(interfaceName, name, value);
      } catch (Exception ex) {
         LOG.error("Error while setting DBus value {}", name, ex);
      }
   }

   private void propertiesChanged(Properties.PropertiesChanged changeEvent) {
      // Signals arrive on a D-Bus thread; the update is posted so property listeners run on the
      // JavaFX thread.
      Platform.runLater(() -> {
         LOG.debug("Properties changed: {}", objectPath);
         for (Map.Entry<String, Variant<?>> entry : changeEvent.getPropertiesChanged().entrySet()) {
            DBusProperty dbusProperty = registeredProperties.get(entry.getKey());
            // Changed properties never registered through createProperty are skipped.
            if (dbusProperty != null) {
               LOG.debug("-> Set prop {} to {}", entry.getKey(), entry.getValue());
               // The Variant is unwrapped so the property receives the plain value, for example a
               // byte array for an SSID.
               dbusProperty.setFromChangeEvent(entry.getValue().getValue());
            }
         }
      });
   }
}

/*
 * Mirrors one wpa_supplicant network interface on D-Bus. Its properties appear as JavaFX
 * properties, and its scanned BSSs and configured networks as observable lists. The current BSS
 * and current network are objects resolved from the path properties. The constructor creates the
 * properties, binds the resolved current objects, registers signal handlers for network and BSS
 * additions and removals, and then seeds both lists from the BSSs and Networks properties. Signal
 * callbacks update the lists on the JavaFX thread, while seeding runs on the constructing thread,
 * and destroy releases handlers and child wrappers.
 */
package ch.schiller.services.embedded.net;

import ch.schiller.commons.Pair;
import ch.schiller.services.embedded.dbus.FilteredSignalHandler;
import ch.schiller.services.embedded.net.dbus.DSupplicantInterface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.freedesktop.dbus.DBusPath;
import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.handlers.AbstractSignalHandlerBase;
import org.freedesktop.dbus.interfaces.Properties;
import org.freedesktop.dbus.messages.DBusSignal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SupplicantInterface {
   
   public static final String DBUS_IFACE_NAME = "fi.w1.wpa_supplicant1.Interface";
   
   private static final Logger LOG = LoggerFactory.getLogger(SupplicantInterface.class);
   
   /**
    * Each handler registered through addSignalHandler, with its signal type, so destroy can remove
    * exactly these instances.
    */
   private final List<Pair<Class, AbstractSignalHandlerBase>> signalHandlers = new ArrayList<>();
   private final DBusConnection dbusConn;
   private final DBusPath interfacePath;
   private final DSupplicantInterface wpaInterface;
   private final ObjectPropertiesHolder propertiesHolder;
   
   private final ObjectProperty<String> state;
   private final ObjectProperty<Boolean> scanning;
   private final ObjectProperty<String> interfaceName;
   private final ObjectProperty<String> driver;
   private final ObjectProperty<Integer> disconnectReason;
   /**
    * refers to a DBus path
    */
   private final ObjectProperty<DBusPath> currentNetworkPath;
   /**
    * resolved network
    */
   private final ObjectProperty<SupplicantNetwork> currentNetwork = new SimpleObjectProperty<>();
   /**
    * refers to a DBus path
    */
   private final ObjectProperty<DBusPath> currentBSSPath;
   /**
    * resolved BSS
    */
   private final ObjectProperty<SupplicantBSS> currentBSS = new SimpleObjectProperty<>();
   private final ObjectProperty<String> currentAuthMode;
   private final ObjectProperty<Integer> scanInterval;
   private final ObjectProperty<Boolean> fastReauth;
   /**
    * The extractor makes the list report an update change whenever a BSS's signal strength
    * changes, so list listeners and the currentBSS binding are notified without an add or remove.
    */
   private final ObservableList<SupplicantBSS> bssList = FXCollections.observableArrayList(bss -> new Observable[]{
      bss.signalStrengthProperty()
   });
   /**
    * Callers get unmodifiable views; the backing lists change only through the add and remove
    * handlers below.
    */
   private final ObservableList<SupplicantBSS> readOnlyBSSList = FXCollections.unmodifiableObservableList(bssList);
   private final ObservableList<SupplicantNetwork> networkList = FXCollections.observableArrayList();
   private final ObservableList<SupplicantNetwork> readOnlyNetworkList = FXCollections.unmodifiableObservableList(networkList);

   SupplicantInterface(DBusConnection dbusConn, DBusPath interfacePath) throws DBusException {
      this.dbusConn = dbusConn;
      this.interfacePath = interfacePath;
      // Proxy for the control methods; property reads and writes go through the holder instead.
      this.wpaInterface = dbusConn.getRemoteObject(SupplicantManager.BUSNAME, interfacePath.getPath(), DSupplicantInterface.class);
      this.propertiesHolder = new ObjectPropertiesHolder(dbusConn, SupplicantManager.BUSNAME, SupplicantInterface.DBUS_IFACE_NAME, interfacePath);
      
      // Default properties
      this.state = propertiesHolder.createProperty("State");
      this.scanning = propertiesHolder.createProperty("Scanning");
      this.interfaceName = propertiesHolder.createProperty("Ifname");
      this.driver = propertiesHolder.createProperty("Driver");
      this.disconnectReason = propertiesHolder.createProperty("DisconnectReason");
      this.currentBSSPath = propertiesHolder.createProperty("CurrentBSS");
      this.currentNetworkPath = propertiesHolder.createProperty("CurrentNetwork");

      // These three are later returned as writable ObjectProperty, while the others are returned
      // only as read-only views.
      this.currentAuthMode = propertiesHolder.createProperty("CurrentAuthMode");
      this.scanInterval = propertiesHolder.createProperty("ScanInterval");
      this.fastReauth = propertiesHolder.createProperty("FastReauth");
      
      // Each binding depends on both the path property and the list, so the resolved object is
      // recomputed when either changes. A CurrentBSS path reported before its BSS is listed
      // resolves to null, then to the wrapper once bssAdded inserts it.
      currentBSS.bind(Bindings.createObjectBinding(this::lookupCurrentBSS, currentBSSPath, bssList));
      currentNetwork.bind(Bindings.createObjectBinding(this::lookupCurrentNetwork, currentNetworkPath, networkList));

      // Add signal listeners
      addSignalHandler(DSupplicantInterface.NetworkAdded.class, s -> Platform.runLater(() -> this.networkAdded(s.getNetworkPath())));
      // Each callback posts its work with Platform.runLater, so lists change on the JavaFX thread.
      // Handlers are registered before existing objects are read below, so an object added in
      // between can arrive by both routes; the duplicate checks in networkAdded and bssAdded keep
      // a single wrapper.
      addSignalHandler(DSupplicantInterface.NetworkRemoved.class, s -> Platform.runLater(() -> this.networkRemoved(s.getNetworkPath())));
      addSignalHandler(DSupplicantInterface.NetworkSelected.class, s -> Platform.runLater(() -> this.networkSelected(s.getNetworkPath())));
      addSignalHandler(DSupplicantInterface.BSSAdded.class, s -> Platform.runLater(() -> this.bssAdded(s.getBssPath())));
      addSignalHandler(DSupplicantInterface.BSSRemoved.class, s -> Platform.runLater(() -> this.bssRemoved(s.getBssPath())));

      // Add existing BSSs
      Properties dbusProperties = dbusConn.getRemoteObject(SupplicantManager.BUSNAME, interfacePath.getPath(), Properties.class);
      // Reads the object paths already known to wpa_supplicant; a null result leaves the list
      // empty until signals arrive.
      List<DBusPath> existingBSSs = dbusProperties.Get(SupplicantInterface.DBUS_IFACE_NAME, "BSSs");
      LOG.debug("Existing BSSs: {}", existingBSSs);
      if (existingBSSs != null) {
         existingBSSs.forEach(this::bssAdded);
      }
      // Networks configured before this object was created are loaded the same way.
      List<DBusPath> existingNetworks = dbusProperties.Get(SupplicantInterface.DBUS_IFACE_NAME, "Networks");
      if (existingNetworks != null) {
         existingNetworks.forEach(this::networkAdded);
      }
   }
   
   private <T extends DBusSignal> void addSignalHandler(Class<T> type, Consumer<T> handlerCallback) throws DBusException {
      // The handler is filtered to this interface's object path, so signals from other objects on
      // the connection do not reach the callback.
      FilteredSignalHandler<T> handler = new FilteredSignalHandler<>(type, interfacePath, handlerCallback);
      dbusConn.addSigHandler(type, handler);
      signalHandlers.add(Pair.of(type, handler));
   }
   
   /**
    * Linear search by path equality; returns null when no listed BSS matches, including when
    * CurrentBSS is null.
    */
   private SupplicantBSS lookupCurrentBSS() {
      SupplicantBSS current = null;
      for (SupplicantBSS bss : bssList) {
         if (Objects.equals(bss.getBSSPath(), currentBSSPath.get())) {
            current = bss;
            break;
         }
      }
      return current;
   }
   
   private SupplicantNetwork lookupCurrentNetwork() {
      return networkList.stream()
         .filter(network -> Objects.equals(network.getPath(), currentNetworkPath.get()))
         .findFirst()
         .orElse(null);
   }

   /**
    * A path already in the list is ignored. A DBusException from creating the wrapper is logged
    * and leaves the list unchanged.
    */
   private void networkAdded(DBusPath networkPath) {
      try {
         LOG.debug("Network {} added to {}", networkPath, interfacePath);
         for (SupplicantNetwork network : networkList) {
            if (Objects.equals(network.getPath(), networkPath)) {
               LOG.info("Network {} already in list", networkPath);
               return;
            }
         }
         networkList.add(new SupplicantNetwork(dbusConn, networkPath));
      } catch (DBusException ex) {
         LOG.error("Error while adding Network {} to {}", networkPath, interfacePath, ex);
      }
   }

   /**
    * Removes and destroys each entry with the path. If destroy throws, that entry is already out
    * of the list, the exception is logged and any later matches stay.
    */
   private void networkRemoved(DBusPath networkPath) {
      try {
         LOG.debug("Network {} removed from {}", networkPath, interfacePath);
         Iterator<SupplicantNetwork> iterator = networkList.iterator();
         while(iterator.hasNext()){
            SupplicantNetwork network = iterator.next();
            if (Objects.equals(network.getPath(), networkPath)) {
               iterator.remove();
               network.destroy();
            }
         }
      } catch (DBusException ex) {
         LOG.error("Error while removing network {} to {}", networkPath, interfacePath, ex);
      }
   }

   /**
    * Only logs; currentNetwork follows the CurrentNetwork property, not this signal.
    */
   private void networkSelected(DBusPath networkPath) {
      LOG.info("Network {} selected for {}", networkPath, interfacePath);
   }

   /**
    * Same duplicate check and error handling as networkAdded, for BSS wrappers.
    */
   private void bssAdded(DBusPath bssPath) {
      try {
         LOG.debug("BSS {} added to {}", bssPath, interfacePath);
         for (SupplicantBSS bss : bssList) {
            if (Objects.equals(bss.getBSSPath(), bssPath)) {
               LOG.info("BSS {} already in list", bssPath);
               return;
            }
         }
         bssList.add(new SupplicantBSS(dbusConn, bssPath));
      } catch (DBusException ex) {
         LOG.error("Error while adding BSS {} to {}", bssPath, interfacePath, ex);
      }
   }

   /**
    * Same removal rules as networkRemoved; removing the current BSS makes the currentBSS binding
    * resolve to null while CurrentBSS still names it.
    */
   private void bssRemoved(DBusPath bssPath) {
      try {
         LOG.debug("BSS {} removed from {}", bssPath, interfacePath);
         Iterator<SupplicantBSS> iterator = bssList.iterator();
         while(iterator.hasNext()){
            SupplicantBSS bss = iterator.next();
            if (Objects.equals(bss.getBSSPath(), bssPath)) {
               iterator.remove();
               bss.destroy();
            }
         }
      } catch (DBusException ex) {
         LOG.error("Error while removing BSS {} to {}", bssPath, interfacePath, ex);
      }
   }
   
   public ObservableList<SupplicantBSS> getBSSs(){
      return readOnlyBSSList;
   }
   
   public ObservableList<SupplicantNetwork> getNetworks(){
      return readOnlyNetworkList;
   }
   
   DBusPath getInterfacePath(){
      return interfacePath;
   }
   
   public ReadOnlyObjectProperty<SupplicantBSS> currentBSS(){
      return currentBSS;
   }
   
   public ReadOnlyObjectProperty<SupplicantNetwork> currentNetwork(){
      return currentNetwork;
   }

   public ReadOnlyObjectProperty<String> stateProperty() {
      return state;
   }

   public ReadOnlyObjectProperty<Boolean> scanningProperty() {
      return scanning;
   }

   public ReadOnlyObjectProperty<String> interfaceNameProperty() {
      return interfaceName;
   }

   public ReadOnlyObjectProperty<String> driverProperty() {
      return driver;
   }

   public ReadOnlyObjectProperty<Integer> disconnectReasonProperty() {
      return disconnectReason;
   }

   /**
    * Unlike the read-only accessors above, these three return the writable property, so callers
    * can set the value.
    */
   public ObjectProperty<Integer> scanIntervalProperty() {
      return scanInterval;
   }

   public ObjectProperty<String> currentAuthModeProperty() {
      return currentAuthMode;
   }

   public ObjectProperty<Boolean> fastReauthProperty() {
      return fastReauth;
   }

   /**
    * Each control method calls the remote method directly on the caller's thread, with no error
    * handling here.
    */
   public void reconnect() {
      wpaInterface.Reconnect();
   }

   public void reassociate() {
      wpaInterface.Reassociate();
   }

   public void reattach() {
      wpaInterface.Reattach();
   }

   public void disconnect() {
      wpaInterface.Disconnect();
   }

   /**
    * Unregisters the property signal handler first, then every handler in signalHandlers, then
    * destroys the listed BSS and network objects; a failure stops the rest.
    */
   public void destroy() throws DBusException {
      propertiesHolder.destroy();
      for (Pair<Class, AbstractSignalHandlerBase> handler : signalHandlers) {
         dbusConn.removeSigHandler(handler.getKey(), handler.getValue());
      }
      for (SupplicantBSS bss : bssList) {
         bss.destroy();
      }
      for (SupplicantNetwork network : networkList) {
         network.destroy();
      }
   }
   
}

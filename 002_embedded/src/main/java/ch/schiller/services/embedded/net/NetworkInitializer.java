/*
 * Sets up network interface monitoring and server connection state polling, and publishes both
 * through ServiceLookup. One of two factory methods picks the interface source: a fixed ethernet
 * and WLAN pair polled by PredefinedNetworkInterfaces, or interfaces found by
 * DiscoverableNetworkInterfaces. In both modes one shared listener is attached to each interface's
 * IPv4 address property. The list listener moves it onto interfaces that are added and off those
 * that are removed. Any address change then closes all server connections through
 * ServerConnectionUtil.
 */
package ch.schiller.services.embedded.net;

import ch.schiller.commons.I18N;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.services.ObservableServerConnectionState;
import ch.schiller.services.embedded.AbstractInitializer;
import ch.schiller.services.net.impl.DiscoverableNetworkInterfaces;
import ch.schiller.services.net.impl.PredefinedNetworkInterfaces;
import ch.schiller.services.spi.net.NetworkInterfaceInfo;

import java.net.Inet4Address;
import java.time.Duration;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NetworkInitializer extends AbstractInitializer {
   
   private static final Logger LOG = LoggerFactory.getLogger(NetworkInitializer.class);
   
   
   /**
    * One listener instance is shared by all interfaces, so removeListener in
    * onNetworkInterfacesChanged detaches the same object that was added.
    */
   private final ChangeListener<Inet4Address> inetAddressListener = (ObservableValue<? extends Inet4Address> observable, Inet4Address oldAddress, Inet4Address newAddress) -> {
      onNetworkInterfaceAddressChanged(oldAddress, newAddress);
   };

   /**
    * True only when built by createPredefined; the two interface names are null in discoverable
    * mode and are read only when this is true.
    */
   private final boolean usePredefinedInterfaces;
   private final String ethernetInterfaceName;
   private final String wlanInterfaceName;

   private NetworkInitializer() {
      this.usePredefinedInterfaces = false;
      this.ethernetInterfaceName = null;
      this.wlanInterfaceName = null;
   }

   private NetworkInitializer(String ethernetInterfaceName, String wlanInterfaceName) {
      this.usePredefinedInterfaces = true;
      this.ethernetInterfaceName = ethernetInterfaceName;
      this.wlanInterfaceName = wlanInterfaceName;
   }

   public static NetworkInitializer createPredefined(String ethernetInterfaceName, String wlanInterfaceName) {
      return new NetworkInitializer(ethernetInterfaceName, wlanInterfaceName);
   }

   public static NetworkInitializer createDiscoverable() {
      return new NetworkInitializer();
   }
   
   @Override
   protected void initialize() {
      initializeNetworkInterfaces();
      initializeServerConnectionState();
   }

   private void initializeNetworkInterfaces() {
      if (usePredefinedInterfaces) {
         PredefinedNetworkInterfaces networkInterfaces = new PredefinedNetworkInterfaces(Duration.ofSeconds(5));
         // Each interface name is paired with a translated display label; the discoverable branch
         // sets no labels here.
         networkInterfaces.registerInterface(ethernetInterfaceName, I18N.translate(NetworkInitializer.class, "networkinterface.eth0.name"));
         networkInterfaces.registerInterface(wlanInterfaceName, I18N.translate(NetworkInitializer.class, "networkinterface.wlan0.name"));

         // Listeners go on the interfaces already present and on the list itself before
         // startPolling is called, so changes made by polling reach them.
         networkInterfaces.getNetworkInterfaces().forEach(iface -> iface.ipv4AddressProperty().addListener(inetAddressListener));
         networkInterfaces.getNetworkInterfaces().addListener(this::onNetworkInterfacesChanged);

         networkInterfaces.startPolling();
         ServiceLookup.add(networkInterfaces);
      } else {
         // Takes two durations, unlike the predefined variant's single one; their meaning is set
         // by DiscoverableNetworkInterfaces.
         DiscoverableNetworkInterfaces pcNetworkInterfaces = new DiscoverableNetworkInterfaces(Duration.ofSeconds(10), Duration.ofSeconds(1));
         pcNetworkInterfaces.getNetworkInterfaces().forEach(iface -> iface.ipv4AddressProperty().addListener(inetAddressListener));
         pcNetworkInterfaces.getNetworkInterfaces().addListener(this::onNetworkInterfacesChanged);

         pcNetworkInterfaces.startPolling();
         ServiceLookup.add(pcNetworkInterfaces);
      }
   }

   private void onNetworkInterfacesChanged(ListChangeListener.Change<? extends NetworkInterfaceInfo> change) {
      // change.next() must be called before each sub-change is read; a replacement reports both
      // removed and added items, and both are handled in the same pass.
      while (change.next()) {
         if (change.wasAdded() || change.wasRemoved()) {
            change.getRemoved().forEach(iface -> iface.ipv4AddressProperty().removeListener(inetAddressListener));
            change.getAddedSubList().forEach(iface -> iface.ipv4AddressProperty().addListener(inetAddressListener));
         }
      }
   }

   /**
    * Runs for an address change on any watched interface and drops every server connection, not
    * only connections tied to that interface.
    */
   private void onNetworkInterfaceAddressChanged(Inet4Address oldAddress, Inet4Address newAddress) {
      LOG.debug("Network interface address change detected, clear server connection. {} -> {}", oldAddress, newAddress);
      ServerConnectionUtil.closeServerConnections();
   }

   private void initializeServerConnectionState() {
      // Polls every ten seconds once started and is registered in ServiceLookup so other code can
      // observe it.
      ObservableServerConnectionState connectionState = new ObservableServerConnectionState(Duration.ofSeconds(10));
      connectionState.startPolling();
      ServiceLookup.add(connectionState);
   }
}

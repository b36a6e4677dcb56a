/*
 * Wraps one wpa_supplicant BSS object on D-Bus and exposes its properties as read-only JavaFX
 * properties, kept current by an ObjectPropertiesHolder. Each field is a property created by its
 * D-Bus name on the BSS interface of the given object path. destroy unregisters the holder's
 * change handler. The two string getters turn the raw BSSID and SSID bytes into text: plain ASCII
 * when every byte is printable, colon-separated hex otherwise.
 */
package ch.schiller.services.embedded.net;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;

import org.freedesktop.dbus.DBusPath;
import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.types.UInt16;
import org.freedesktop.dbus.types.UInt32;
import org.freedesktop.dbus.types.Variant;

public class SupplicantBSS {

   /**
    * Interface name passed to the property holder, so Get, Set and change signals address the BSS
    * interface of this object.
    */
   public static final String DBUS_IFACE_NAME = "fi.w1.wpa_supplicant1.BSS";
   
   private final DBusPath bssPath;
   private final ObjectPropertiesHolder propertyHolder;

   private final ObjectProperty<byte[]> bssid;
   private final ObjectProperty<byte[]> ssid;
   private final ObjectProperty<Map<CharSequence, Variant<?>>> wpa;
   private final ObjectProperty<Map<CharSequence, Variant<?>>> rsn;
   private final ObjectProperty<Byte> privacy;
   private final ObjectProperty<String> mode;
   /**
    * frequency
    */
   private final ObjectProperty<UInt16> frequency;
   /**
    * transfer rate
    */
   private final ObjectProperty<UInt32[]> rates;
   /**
    * signal strength
    */
   private final ObjectProperty<Short> signalStrength;
   private final ObjectProperty<UInt32> age;

   SupplicantBSS(DBusConnection dbusConn, DBusPath bssPath) throws DBusException {
      this.bssPath = bssPath;
      // All properties below read from and listen through this one holder.
      this.propertyHolder = new ObjectPropertiesHolder(dbusConn, SupplicantManager.BUSNAME, DBUS_IFACE_NAME, bssPath);

      this.bssid = propertyHolder.createProperty("BSSID");
      this.ssid = propertyHolder.createProperty("SSID");
      this.wpa = propertyHolder.createProperty("WPA");
      this.rsn = propertyHolder.createProperty("RSN");
      this.privacy = propertyHolder.createProperty("Privacy");
      this.mode = propertyHolder.createProperty("Mode");
      this.frequency = propertyHolder.createProperty("Frequency");
      this.rates = propertyHolder.createProperty("Rates");
      this.signalStrength = propertyHolder.createProperty("Signal");
      this.age = propertyHolder.createProperty("Age");
   }
   
   /**
    * Package-private; used to match this BSS against object paths from D-Bus signals and the
    * CurrentBSS property.
    */
   DBusPath getBSSPath(){
      return bssPath;
   }

   public ReadOnlyObjectProperty<byte[]> bssidProperty() {
      return bssid;
   }

   public ReadOnlyObjectProperty<byte[]> ssidProperty() {
      return ssid;
   }

   public ReadOnlyObjectProperty<Byte> privacyProperty() {
      return privacy;
   }

   public ReadOnlyObjectProperty<String> modeProperty() {
      return mode;
   }

   public ReadOnlyObjectProperty<UInt16> frequencyProperty() {
      return frequency;
   }

   public ReadOnlyObjectProperty<UInt32[]> ratesProperty() {
      return rates;
   }

   public ReadOnlyObjectProperty<Short> signalStrengthProperty() {
      return signalStrength;
   }
   
   public ReadOnlyObjectProperty<Map<CharSequence, Variant<?>>> wpaProperty() {
      return wpa;
   }

   public ReadOnlyObjectProperty<Map<CharSequence, Variant<?>>> rsnProperty() {
      return rsn;
   }
   
   /**
    * Returns the boxed value as held, so the result is null whenever the property holds null.
    */
   public Short getSignalStrength() {
      return signalStrength.get();
   }

   public ReadOnlyObjectProperty<UInt32> ageProperty() {
      return age;
   }

   public void destroy() throws DBusException {
      propertyHolder.destroy();
   }
   
   public String getBSSIDAsString(){
      return formatID(bssid.get());
   }
   
   public String getSSIDAsString(){
      return formatID(ssid.get());
   }
   
   /**
    * Null input gives null. When every byte is in 0x20 through 0x7F inclusive, the ASCII form is
    * kept: {0x41, 0x42} gives "AB", while {0x00, 0x1A} contains a control byte and gives "00:1A".
    * An empty array passes the loop and gives an empty string.
    */
   private String formatID(byte[] data){
      if (data == null) {
         return null;
      }
      for (byte b : data) {
         int value = (b & 0xFF);
         if (value < 0x20 || value > 0x7f) {
            return toHexString(data);
         }
      }
      return new String(data, StandardCharsets.US_ASCII);
   }
   
   private String toHexString(byte[] data){
      StringBuilder sb = new StringBuilder();
      for (byte b : data) {
         sb.append(String.format("%02X:", b));
      }
      // This is reached only when formatID found a byte outside the range, so the builder is
      // non-empty and this drops the trailing colon.
      sb.setLength(sb.length() - 1);
      return sb.toString();
   }
   
}

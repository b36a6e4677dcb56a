/*
 * Declares the dbus-java proxy for one wpa_supplicant network interface: scanning, adding,
 * removing and selecting networks, reconnection control, signal polling and probe-request
 * subscription. It also declares the signals the interface emits when a scan ends or when a BSS or
 * network appears, disappears or is selected. Each signal class forwards its arguments to
 * DBusSignal in argument order and keeps them for its getters.
 */
package ch.schiller.services.embedded.net.dbus;

import java.util.Map;

import org.freedesktop.dbus.DBusPath;
import org.freedesktop.dbus.annotations.DBusInterfaceName;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.interfaces.DBusInterface;
import org.freedesktop.dbus.messages.DBusSignal;
import org.freedesktop.dbus.types.Variant;

@DBusInterfaceName("fi.w1.wpa_supplicant1.Interface")
public interface DSupplicantInterface extends DBusInterface {
	/**
	 * Scan options travel as a dictionary keyed by string with Variant values.
	 */
	public void Scan(Map<CharSequence,Variant> args);

	public void AutoScan(String args);

	public void Disconnect();

	/**
	 * AddNetwork returns a proxy for the created network object, which RemoveNetwork and
	 * SelectNetwork accept later.
	 */
	public DBusInterface AddNetwork(Map<CharSequence,Variant> args);

	public void RemoveNetwork(DBusInterface network);

	public void RemoveAllNetworks();

	public void SelectNetwork(DBusInterface network);

	public void Reassociate();

	public void Reattach();

	public void Reconnect();

	/**
	 * The result comes back as a dictionary keyed by name with Variant values, not as typed
	 * fields.
	 */
	public Map<CharSequence,Variant> SignalPoll();

	public void SubscribeProbeReq();

	public void UnsubscribeProbeReq();


	// signals
	public static class ScanDone extends DBusSignal {
		private final Boolean success;

		public ScanDone(String path, Boolean success) throws DBusException {
			super(path, success);
			this.success = success;
		}

		public Boolean getSuccess() {
			return success;
		}
	}

	/**
	 * bssPath names the added BSS object, while the inherited path is the interface object that
	 * sent the signal.
	 */
	public static class BSSAdded extends DBusSignal {
		private final DBusPath bssPath;
		private final Map<CharSequence,Variant<?>> properties;

		public BSSAdded(String path, DBusPath bssPath, Map<CharSequence,Variant<?>> properties) throws DBusException {
			super(path, bssPath, properties);
			this.bssPath = bssPath;
			this.properties = properties;
		}

		public DBusPath getBssPath() {
			return bssPath;
		}

		public Map<CharSequence,Variant<?>> getProperties() {
			return properties;
		}
	}

	public static class BSSRemoved extends DBusSignal {
		private final DBusPath bssPath;

		public BSSRemoved(String path, DBusPath bssPath) throws DBusException {
			super(path, bssPath);
			this.bssPath = bssPath;
		}

		public DBusPath getBssPath() {
			return bssPath;
		}
	}

	/**
	 * Network signals follow the same pattern: the first argument is the network object's path,
	 * distinct from the sender's path.
	 */
	public static class NetworkAdded extends DBusSignal {
		private final DBusPath networkPath;
		private final Map<CharSequence,Variant<?>> properties;

		public NetworkAdded(String path, DBusPath networkPath, Map<CharSequence,Variant<?>> properties) throws DBusException {
			super(path, networkPath, properties);
			this.networkPath = networkPath;
			this.properties = properties;
		}

		public DBusPath getNetworkPath() {
			return networkPath;
		}

		public Map<CharSequence,Variant<?>> getProperties() {
			return properties;
		}
	}

	public static class NetworkRemoved extends DBusSignal {
		private final DBusPath networkPath;

		public NetworkRemoved(String path, DBusPath networkPath) throws DBusException {
			super(path, networkPath);
			this.networkPath = networkPath;
		}

		public DBusPath getNetworkPath() {
			return networkPath;
		}
	}

	public static class NetworkSelected extends DBusSignal {
		private final DBusPath networkPath;

		public NetworkSelected(String path, DBusPath networkPath) throws DBusException {
			super(path, networkPath);
			this.networkPath = networkPath;
		}

		public DBusPath getNetworkPath() {
			return networkPath;
		}
	}
}

/*
 * When connman is enabled, creates a ConnmanManager and registers it in ServiceLookup together
 * with wifi and ethernet configuration writers, and schedules a job that clears errors on wifi
 * services every 5 seconds. In every case it then attaches one DelayedChangeListener (2 seconds)
 * to all wifi settings and another to all ethernet settings. Each listener submits a
 * reconfiguration task through TaskScheduler.submitSequentialTask. A task looks up its writer,
 * builds a configuration from the current setting values, stores it, and then closes server
 * connections. Without connman no writer is registered here, so the tasks log and skip unless
 * other code registers one.
 */
package ch.schiller.services.embedded.net;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.services.TaskScheduler;
import ch.schiller.services.embedded.AbstractInitializer;
import ch.schiller.services.settings.DelayedChangeListener;
import ch.schiller.services.spi.net.EWifiSecurity;
import ch.schiller.services.spi.net.EthernetSettingProvider;
import ch.schiller.services.spi.net.INetworkConfigEthernet;
import ch.schiller.services.spi.net.INetworkConfigWifi;
import ch.schiller.services.spi.net.IpConfig;
import ch.schiller.services.spi.net.WirelessLanSettingProvider;

import java.net.Inet4Address;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkConfigInitializer extends AbstractInitializer {

	private static final Logger LOG = LoggerFactory.getLogger(NetworkConfigInitializer.class);

	private final boolean useConnman;
	private final EthernetSettingProvider ethernetConfig;
	private final WirelessLanSettingProvider wlanConfig;

	public NetworkConfigInitializer(final EthernetSettingProvider ethernetConfig, final WirelessLanSettingProvider wlanConfig,
			final boolean useConnman) {
		// Null providers fail here with NullPointerException instead of later inside a listener or
		// task.
		this.ethernetConfig = Objects.requireNonNull(ethernetConfig);
		this.wlanConfig = Objects.requireNonNull(wlanConfig);
		this.useConnman = useConnman;
	}

	@Override
	protected void initialize() throws Exception {
		if (this.useConnman) {
			final ConnmanManager connmanManager = new ConnmanManager();
			ServiceLookup.add(connmanManager);

			// First run after 5 seconds, then every 5 seconds; the predicate limits clearing to
			// services whose type equals the wifi type constant.
			TaskScheduler.getInstance().scheduleAtFixedRate(
					() -> connmanManager.clearServiceErrors(service -> Objects.equals(ConnmanService.TYPE_WIFI, service.getType())), 5, 5, TimeUnit.SECONDS);

			ServiceLookup.add(new ConnmanNetworkConfigWifi(connmanManager, EWifiSecurity.WPA_WPA2_Personal, EWifiSecurity.WPA2_Enterprise));
			ServiceLookup.add(new ConnmanNetworkConfigEthernet());
		}

		// Listeners are attached even without connman; the tasks then decide at run time whether a
		// writer exists.
		registerWifiChangeListeners();
		registerEthernetChangeListeners();
	}

	private void registerWifiChangeListeners() {
		// This one listener instance is shared by all fifteen wifi properties below and registered
		// in ServiceLookup, so other code can look it up.
		final DelayedChangeListener wifiChangeListener = new DelayedChangeListener(2, TimeUnit.SECONDS, () -> {
			TaskScheduler.getInstance().submitSequentialTask(new ReconfigureWifiTask());
		});
		ServiceLookup.add(wifiChangeListener);

		this.wlanConfig.isEnabledProperty().addListener(wifiChangeListener);
		this.wlanConfig.getSSIDProperty().addListener(wifiChangeListener);
		this.wlanConfig.getSecurityProperty().addListener(wifiChangeListener);
		this.wlanConfig.getPasswordProperty().addListener(wifiChangeListener);
		this.wlanConfig.getUserProperty().addListener(wifiChangeListener);
		this.wlanConfig.getAnonymousIdentityProperty().addListener(wifiChangeListener);
		this.wlanConfig.getClientCertificateProperty().addListener(wifiChangeListener);
		this.wlanConfig.getCACertificateProperty().addListener(wifiChangeListener);
		this.wlanConfig.getUseDHCPProperty().addListener(wifiChangeListener);
		this.wlanConfig.getStaticIPProperty().addListener(wifiChangeListener);
		this.wlanConfig.getStaticSubnetMaskProperty().addListener(wifiChangeListener);
		this.wlanConfig.getStaticStandardGatewayProperty().addListener(wifiChangeListener);
		this.wlanConfig.getStaticDNSServerProperty().addListener(wifiChangeListener);
		this.wlanConfig.getEAPProperty().addListener(wifiChangeListener);
		this.wlanConfig.getSSIDHiddenProperty().addListener(wifiChangeListener);
	}

	private void registerEthernetChangeListeners() {
		// Same pattern for ethernet, shared by the five IP settings below.
		final DelayedChangeListener ethernetChangeListener = new DelayedChangeListener(2, TimeUnit.SECONDS, () -> {
			TaskScheduler.getInstance().submitSequentialTask(new ReconfigureEthernetTask());
		});
		ServiceLookup.add(ethernetChangeListener);

		this.ethernetConfig.getUseDHCPProperty().addListener(ethernetChangeListener);
		this.ethernetConfig.getStaticIPProperty().addListener(ethernetChangeListener);
		this.ethernetConfig.getStaticSubnetMaskProperty().addListener(ethernetChangeListener);
		this.ethernetConfig.getStaticStandardGatewayProperty().addListener(ethernetChangeListener);
		this.ethernetConfig.getStaticDnsServerProperty().addListener(ethernetChangeListener);
	}

	private final class ReconfigureWifiTask extends Task<Void> {

		@Override
		protected Void call() {
			final Optional<INetworkConfigWifi> wifiConfigWriter = ServiceLookup.lookupOptional(INetworkConfigWifi.class);
			if (!wifiConfigWriter.isPresent()) {
				LOG.info("No wifi configuration writer available, skip wifi reconfiguration");
				return null;
			}
			// A failure while building or storing is logged and the task ends normally; the
			// finally block still closes server connections and updates the wifi enable state.
			try {
				wifiConfigWriter.ifPresent(writer -> writer.storeWifiConfiguration(createConfiguration()));
			} catch (final Exception ex) {
				LOG.error("Error while storing wifi config", ex);
				return null;
			} finally {
				ServerConnectionUtil.closeServerConnections();
				updateWifiEnableState();
			}
			return null;
		}

		// Mirrors the actual power state of the wifi technology back into the settings
		private void updateWifiEnableState() {
			final ConnmanManager connmanMgr = ServiceLookup.lookup(ConnmanManager.class);
			// The write is posted to the JavaFX application thread with Platform.runLater. Because
			// isEnabledProperty carries wifiChangeListener, writing a different value here
			// schedules another reconfiguration.
			connmanMgr.getTechnologyByType(ConnmanService.TYPE_WIFI).map(s -> s.poweredProperty().get()).ifPresent(
					enabled -> Platform.runLater(() -> NetworkConfigInitializer.this.wlanConfig.isEnabledProperty().set(enabled)));
		}

		private INetworkConfigWifi.WifiConfig createConfiguration() {
			final INetworkConfigWifi.WifiConfig config;
			// When wifi is disabled, all other wifi settings are ignored and a disabled
			// configuration is stored.
			if (NetworkConfigInitializer.this.wlanConfig.isEnabledProperty().get()) {
				final IpConfig ip;
				if (NetworkConfigInitializer.this.wlanConfig.getUseDHCPProperty().get()) {
					ip = IpConfig.createDHCPConfig();
				} else {
					// Each address is cast to Inet4Address; a stored non-IPv4 address throws
					// ClassCastException, which call catches and logs. A null value passes the
					// cast unchanged.
					ip = IpConfig.createStaticConfig((Inet4Address) NetworkConfigInitializer.this.wlanConfig.getStaticIPProperty().get(),
							(Inet4Address) NetworkConfigInitializer.this.wlanConfig.getStaticSubnetMaskProperty().get(),
							(Inet4Address) NetworkConfigInitializer.this.wlanConfig.getStaticStandardGatewayProperty().get(),
							(Inet4Address) NetworkConfigInitializer.this.wlanConfig.getStaticDNSServerProperty().get());
				}

				config = INetworkConfigWifi.WifiConfig.createWifiConfig(NetworkConfigInitializer.this.wlanConfig.getSSIDProperty().get(),
						NetworkConfigInitializer.this.wlanConfig.getSecurityProperty().get(),
						NetworkConfigInitializer.this.wlanConfig.getEAPProperty().get(),
						NetworkConfigInitializer.this.wlanConfig.getPasswordProperty().get(),
						NetworkConfigInitializer.this.wlanConfig.getUserProperty().get(),
						NetworkConfigInitializer.this.wlanConfig.getAnonymousIdentityProperty().get(),
						NetworkConfigInitializer.this.wlanConfig.getClientCertificateProperty().get(),
						NetworkConfigInitializer.this.wlanConfig.getCACertificateProperty().get(), ip,
						NetworkConfigInitializer.this.wlanConfig.getSSIDHiddenProperty().get());
			} else {
				config = INetworkConfigWifi.WifiConfig.createDisabledConfig();
			}
			return config;
		}
	}

	private final class ReconfigureEthernetTask extends Task<Void> {
		@Override
		protected Void call() {
			final Optional<INetworkConfigEthernet> configWriter = ServiceLookup.lookupOptional(INetworkConfigEthernet.class);
			if (!configWriter.isPresent()) {
				LOG.info("No ethernet configuration writer available, skip ethernet reconfiguration");
				return null;
			}
			try {
				// There is no catch here, so an exception propagates out of call and the Task ends
				// in the failed state; the finally block still closes server connections.
				configWriter.ifPresent((writer -> writer.storeEthernetConfig(createConfiguration())));
			} finally {
				ServerConnectionUtil.closeServerConnections();
			}
			return null;
		}

		private INetworkConfigEthernet.EthernetConfig createConfiguration() {
			final IpConfig ip;
			// DHCP ignores the static fields. Otherwise the four addresses go through the same
			// Inet4Address casts as in the wifi task.
			if (NetworkConfigInitializer.this.ethernetConfig.getUseDHCPProperty().get()) {
				ip = IpConfig.createDHCPConfig();
			} else {
				ip = IpConfig.createStaticConfig((Inet4Address) NetworkConfigInitializer.this.ethernetConfig.getStaticIPProperty().get(),
						(Inet4Address) NetworkConfigInitializer.this.ethernetConfig.getStaticSubnetMaskProperty().get(),
						(Inet4Address) NetworkConfigInitializer.this.ethernetConfig.getStaticStandardGatewayProperty().get(),
						(Inet4Address) NetworkConfigInitializer.this.ethernetConfig.getStaticDnsServerProperty().get());
			}
			return INetworkConfigEthernet.EthernetConfig.createEthernetConfig(ip);
		}
	}
}

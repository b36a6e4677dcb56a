/*
 * Builds a header icon for the network state from ConnMan services and marks server reachability
 * with a pseudo-class. serviceListChanged keeps registeredServices in step with the manager's
 * service list and attaches one shared listener to each service's connected, strength and state
 * properties. Each change calls propertyChanged, which queues updateConnectionState on the JavaFX
 * thread. That method folds all services into four values, from which setNetworkConnectionState
 * picks the icon.
 */
package ch.schiller.services.embedded.net.ui;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.fx.components.icon.ESchillerIcon;
import ch.schiller.fx.components.icon.SchillerIconView;
import ch.schiller.services.ObservableServerConnectionState;
import ch.schiller.services.embedded.net.ConnmanManager;
import ch.schiller.services.embedded.net.ConnmanService;
import ch.schiller.ui.header.IHeaderInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.css.PseudoClass;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.VBox;

/**
 * Shows an icon with the current main interface.
 */
public final class ConnmanNetworkInfo extends VBox implements IHeaderInfo {
	private static final PseudoClass PSEUDOCLASS_CONNECTED = PseudoClass.getPseudoClass("connected");

	private final Node iconInterfaceDown = new SchillerIconView(ESchillerIcon.NETWORK_FAILED);
	private final Node iconInterfaceUp = new SchillerIconView(ESchillerIcon.NETWORK);
	private final Node iconWifiFull = new SchillerIconView(ESchillerIcon.WIFI_FULL);
	private final Node iconWifiHigh = new SchillerIconView(ESchillerIcon.WIFI_THREE_QUARTERS);
	private final Node iconWifiMid = new SchillerIconView(ESchillerIcon.WIFI_HALF);
	private final Node iconWifiLow = new SchillerIconView(ESchillerIcon.WIFI_ONE_QUARTER);
	private final Node iconWifiEmpty = new SchillerIconView(ESchillerIcon.WIFI_EMPTY);
	private final Node connectIndicator = new ProgressIndicator();
	
	private final Set<ConnmanService> registeredServices = new HashSet<>();
	/**
	 * One listener instance is shared by all services, so removeListener in deregisterService
	 * finds the exact object that was added.
	 */
	private final ChangeListener<Object> servicePropertyChanged = (o, oldVal, newVal) -> propertyChanged();
	/**
	 * Starts true, meaning no recomputation is pending; propertyChanged clears it, and the first
	 * queued task that sees false sets it back.
	 */
	private final AtomicBoolean connectionStateUpdated = new AtomicBoolean(true);

	public ConnmanNetworkInfo() {
		iconInterfaceUp.setId("ConnectionOnline");
		iconInterfaceDown.setId("ConnectionOffline");
		connectIndicator.getStyleClass().add("connecting");
		
		getStyleClass().add("network-info");
		setAlignment(Pos.CENTER);
		getChildren().setAll(iconInterfaceDown);
		
		ConnmanManager connmanManager = ServiceLookup.lookup(ConnmanManager.class);
		
		connmanManager.getServices().addListener((ListChangeListener<ConnmanService>) c -> serviceListChanged());
		serviceListChanged();

		ServiceLookup.lookup(ObservableServerConnectionState.class).serverUnavailableProperty().addListener((observable, oldValue, newValue) -> setServerConnectionState(!newValue));
		// Applies the current server state once, since the listener above reacts only to later
		// changes; the property holds unavailability, so the value is inverted.
		setServerConnectionState(!ServiceLookup.lookup(ObservableServerConnectionState.class).serverUnavailableProperty().get());
	}

	private void setNetworkConnectionState(boolean connectInProgress, boolean otherConnected, boolean wifiConnected, int maxStrength) {
		Node icon;
		// Precedence: a connect in progress wins, then fully offline, then any non-Wi-Fi link;
		// signal bars show only when Wi-Fi is the only link.
		if (connectInProgress) {
			icon = connectIndicator;
		} else if (!otherConnected && !wifiConnected) {
			icon = iconInterfaceDown;
		} else if (otherConnected) {
			icon = iconInterfaceUp;
		} else {
			// Strength falls into steps of 20: for example, 75 gives the three-quarter icon and 15
			// gives the empty one.
			if (maxStrength >= 80) {
				icon = iconWifiFull;
			} else if (maxStrength >= 60) {
				icon = iconWifiHigh;
			} else if (maxStrength >= 40) {
				icon = iconWifiMid;
			} else if (maxStrength >= 20) {
				icon = iconWifiLow;
			} else {
				icon = iconWifiEmpty;
			}
		}
		Platform.runLater(() -> getChildren().setAll(icon));
	}
	
	private void setServerConnectionState(boolean serverConnected) {
		pseudoClassStateChanged(PSEUDOCLASS_CONNECTED, serverConnected);
	}

	private void serviceListChanged() {
		ConnmanManager connmanManager = ServiceLookup.lookup(ConnmanManager.class);
		List<ConnmanService> currentServices = new ArrayList<>(connmanManager.getServices());
		// Iterates over a copy because deregisterService removes from registeredServices during
		// the loop.
		for (ConnmanService service : new ArrayList<>(registeredServices)) {
			if (!currentServices.contains(service)) {
				deregisterService(service);
			}
		}
		currentServices.forEach(this::registerService);
		propertyChanged();
	}
	
	private void registerService(ConnmanService service) {
		if (registeredServices.add(service)) {
			service.connectedProperty().addListener(servicePropertyChanged);
			service.strengthProperty().addListener(servicePropertyChanged);
			service.stateProperty().addListener(servicePropertyChanged);
		}
	}

	private void deregisterService(ConnmanService service) {
		registeredServices.remove(service);
		service.connectedProperty().removeListener(servicePropertyChanged);
		service.strengthProperty().removeListener(servicePropertyChanged);
		service.stateProperty().removeListener(servicePropertyChanged);
	}
	
	private void propertyChanged() {
		// Clearing the flag before posting merges changes that arrive before the JavaFX thread
		// runs: only the first queued task finds false and recomputes, and later ones see true and
		// return.
		connectionStateUpdated.set(false);
		Platform.runLater(() -> {
				if (connectionStateUpdated.compareAndSet(false, true)) {
					updateConnectionState();
				}
			});
	}
	
	private void updateConnectionState() {
		boolean wifiConnected = false;
		boolean otherConnected = false;
		boolean connectInProgress = false;
		int maxStrength = -1;
		for (ConnmanService service : registeredServices) {
			if (service.isConnected()) {
				if (service.isWifi()) {
					wifiConnected = true;
					// The mask keeps the low eight bits, so a strength read back as a negative
					// number still lands in 0..255; for example, -56 becomes 200.
					maxStrength = Math.max(service.getStrength() & 0x0FF, maxStrength);
				} else {
					otherConnected = true;
				}
			}
			String state = service.getState();
			// A service in either the configuration or the association state marks a connect in
			// progress, whether or not another service is connected.
			if (Objects.equals(ConnmanService.STATE_CONFIG, state) || Objects.equals(ConnmanService.STATE_ASSOCIATION, state)) {
				connectInProgress = true;
			}
		}

		setNetworkConnectionState(connectInProgress, otherConnected, wifiConnected, maxStrength);
		connectionStateUpdated.set(true);
	}
}

/*
 * Keeps an observable list of the host's non-loopback network interfaces that have a hardware
 * address, plus a flag telling whether any of them is available. Two repeating tasks share the
 * list: discovery rebuilds it from the system at one interval, and availability polling refreshes
 * each entry and recomputes the flag at another. Both tasks lock the synchronized list while
 * changing or walking it, and callers get only an unmodifiable view of it.
 */
package ch.schiller.services.net.impl;

import ch.schiller.services.TaskScheduler;
import ch.schiller.services.spi.net.INetworkInterfaces;
import ch.schiller.services.spi.net.NetworkInterfaceInfo;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides information about available network interface on the host system.
 * The future, which is used to monitor the interfaces, is also stored so its
 * worker thread can be shutdown.
 */
public final class DiscoverableNetworkInterfaces implements INetworkInterfaces {
    private static final Logger LOG = LoggerFactory.getLogger(DiscoverableNetworkInterfaces.class);

    private final BooleanProperty connectedProperty;
    private final ObservableList<JavaNetworkInterfaceInfo> interfaces;
    private final ObservableList<JavaNetworkInterfaceInfo> readOnlyInterfaces;
    private final Duration networkDiscoveryInterval;
    private final Duration networkRefreshInterval;
    private ScheduledFuture<?> interfaceDiscoveryTask;
    private ScheduledFuture<?> interfacePollingTask;

    public DiscoverableNetworkInterfaces(Duration networkDiscoveryInterval, Duration networkRefreshInterval) {
        connectedProperty = new SimpleBooleanProperty(false);
        // The list is synchronized because the discovery and polling tasks both change or read it;
        // walking it still needs an explicit lock on the list.
        interfaces = FXCollections.synchronizedObservableList(FXCollections.observableArrayList());
        readOnlyInterfaces = FXCollections.unmodifiableObservableList(interfaces);
        this.networkDiscoveryInterval = networkDiscoveryInterval;
        this.networkRefreshInterval = networkRefreshInterval;
    }

    @Override
    public ObservableList<? extends NetworkInterfaceInfo> getNetworkInterfaces() {
        return readOnlyInterfaces;
    }

    @Override
    public ReadOnlyBooleanProperty connectedProperty() {
        return connectedProperty;
    }

    public void startPolling() {
        if (interfaceDiscoveryTask == null) {
            // Both tasks start with no delay, and the period uses whole seconds only, so an
            // interval of 2.5 s repeats every 2 s; a task that is already scheduled is not
            // scheduled again.
            interfaceDiscoveryTask = TaskScheduler.getInstance().scheduleAtFixedRate(
                    () -> discoverNetworkInterfaces(),
                    0,
                    networkDiscoveryInterval.getSeconds(),
                    TimeUnit.SECONDS
            );
        }
        if (interfacePollingTask == null) {
            interfacePollingTask = TaskScheduler.getInstance().scheduleAtFixedRate(
                    () -> updateInterfaceAvailability(),
                    0,
                    networkRefreshInterval.getSeconds(),
                    TimeUnit.SECONDS
            );
        }
    }

    public void stopPolling() {
        if (interfaceDiscoveryTask != null) {
            // cancel(false) lets a discovery or polling pass that is already running finish
            // instead of interrupting it.
            interfaceDiscoveryTask.cancel(false);
        }
        if (interfacePollingTask != null) {
            interfacePollingTask.cancel(false);
        }
    }

    private void discoverNetworkInterfaces() {
        try {
            final long start = System.currentTimeMillis();
            final Enumeration<NetworkInterface> possibleInterfaces = NetworkInterface.getNetworkInterfaces();
            final List<JavaNetworkInterfaceInfo> realInterfaces = new ArrayList<>();
            while (possibleInterfaces.hasMoreElements()) {
                NetworkInterface nif = possibleInterfaces.nextElement();
                // Skips loopback interfaces and any that report no hardware address; each one kept
                // becomes a new info object whose constructor already reads its current state.
                if (!nif.isLoopback() && nif.getHardwareAddress() != null) {
                    realInterfaces.add(new JavaNetworkInterfaceInfo(nif.getName(), nif.getDisplayName()));
                }
            }
            synchronized (interfaces) {
                // setAll replaces the whole content in one change, so observers see a single
                // replacement rather than separate removals and additions.
                interfaces.setAll(realInterfaces);
            }
            LOG.debug("Collecting network interfaces took: {}", (System.currentTimeMillis() - start));
        } catch (SocketException ex) {
            synchronized (interfaces) {
                // If the interfaces cannot be enumerated, the list is emptied, so the next polling
                // pass reports the host as disconnected.
                interfaces.clear();
            }
            LOG.error("Error collecting network interface", ex);
        }
    }

    private void updateInterfaceAvailability() {
        boolean connected = false;
        synchronized (interfaces) {
            // connected becomes true once any entry is available and stays false for an empty
            // list; every entry is still updated, because update refreshes all of its fields.
            for (JavaNetworkInterfaceInfo iface : interfaces) {
                iface.update();
                connected |= iface.isAvailable();
            }
        }
        connectedProperty.set(connected);
    }
}

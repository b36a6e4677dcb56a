package ch.schiller.services.net.impl;

import ch.schiller.services.TaskScheduler;
import ch.schiller.services.spi.net.INetworkInterfaces;
import ch.schiller.services.spi.net.NetworkInterfaceInfo;

import java.io.IOException;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Optional;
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
 * Monitors only the registered network interface names.
 * Async monitoring is started/stopped the same way as with {@link DiscoverableNetworkInterfaces}
 */
public final class PredefinedNetworkInterfaces implements INetworkInterfaces {
    private static final Logger LOG = LoggerFactory.getLogger(PredefinedNetworkInterfaces.class);

    private final BooleanProperty connectedProperty;
    private final ObservableList<JavaNetworkInterfaceInfo> interfaces;
    private final ObservableList<JavaNetworkInterfaceInfo> readOnlyInterfaces;
    private final Duration refreshInterval;

    private ScheduledFuture<?> availabilityPollingTask;

    public PredefinedNetworkInterfaces(Duration refreshInterval) {
        connectedProperty = new SimpleBooleanProperty(false);
        // Synchronized as in the discoverable variant, because registrations and the polling
        // thread change and walk this list concurrently.
        interfaces = FXCollections.synchronizedObservableList(FXCollections.observableArrayList());
        readOnlyInterfaces = FXCollections.unmodifiableObservableList(interfaces);
        this.refreshInterval = refreshInterval;
    }

    @Override
    public ObservableList<? extends NetworkInterfaceInfo> getNetworkInterfaces() {
        return readOnlyInterfaces;
    }

    @Override
    public ReadOnlyBooleanProperty connectedProperty() {
        return connectedProperty;
    }

    /**
     * Register a network interface at this library.
     * When the interface cannot be found, the returned {@link Optional} will be empty.
     * A valid {@link NetworkInterfaceInfo} will be returned when then interface was found.
     * Note that polling for interface availability will not be started automatically
     * @param interfaceName Network device name
     * @param displayName Display name shown in UI
     * @return {@link Optional} with a {@link JavaNetworkInterfaceInfo} or an empty one
     */
    public Optional<? extends NetworkInterfaceInfo> registerInterface(String interfaceName, String displayName) {
        try {
            JavaNetworkInterfaceInfo info = new LinuxNetworkInterfaceInfo(interfaceName, displayName);
            if (!info.exists()) {
                throw new NoSuchElementException(interfaceName);
            }
            // The constructor already updated once; this runs it again.
            info.update();
            // Duplicate names are not checked, so registering the same interface twice lists it
            // twice.
            interfaces.add(info);
            LOG.debug("Registered network interface {}", interfaceName);
            return Optional.of(info);
        } catch (NoSuchElementException ex) {
            LOG.warn("No interface {} found on this system", interfaceName);
            return Optional.empty();
        }
    }

    public void startPolling() {
        // A second startPolling call is ignored while the task exists.
        if (availabilityPollingTask == null) {
            availabilityPollingTask = TaskScheduler.getInstance().scheduleAtFixedRate(
                    () -> updateInterfaceAvailability(),
                    0,
                    refreshInterval.getSeconds(),
                    TimeUnit.SECONDS
            );
        }
    }

    public void stopPolling() {
        // Cancels without interrupting; the field stays set, so polling cannot be restarted
        // afterwards.
        if (availabilityPollingTask != null) {
            availabilityPollingTask.cancel(false);
        }
    }

    private void updateInterfaceAvailability() {
        boolean connected = false;
        synchronized (interfaces) {
            for (JavaNetworkInterfaceInfo iface : interfaces) {
                iface.update();
                // Connected if any registered interface is available; with none registered it stays
                // false.
                connected |= iface.isAvailable();
            }
        }
        connectedProperty.set(connected);
    }

    /**
     * Extends {@link JavaNetworkInterfaceInfo} to read the MAC address from the Linux file system
     */
    private static final class LinuxNetworkInterfaceInfo extends JavaNetworkInterfaceInfo {
        private static final Logger LOG = LoggerFactory.getLogger(LinuxNetworkInterfaceInfo.class);

        /**
         * The %s is filled with the interface name, e.g. eth0 gives /sys/class/net/eth0/address.
         */
        private static final String SYSFS_INFO_PATH = "/sys/class/net/%s/address";

        public LinuxNetworkInterfaceInfo(String name, String displayName) {
            super(name, displayName);
        }

        @Override
        protected String getMACAddressString(NetworkInterface networkInterface) {
            final Path networkDeviceAddressFile = Paths.get(String.format(SYSFS_INFO_PATH, getName()));
            try {
                // Sysfs is tried first; if the file is absent or unreadable, the platform's
                // hardware address is used.
                if (Files.exists(networkDeviceAddressFile)) {
                    // Trimmed to drop the trailing newline and uppercased to match the base class
                    // format.
                    return new String(Files.readAllBytes(networkDeviceAddressFile), StandardCharsets.US_ASCII)
                            .trim().toUpperCase(Locale.ROOT);
                }
            } catch (IOException ex) {
                LOG.info("MAC address cannot be read from {}: {}", networkDeviceAddressFile, ex.getMessage());
            }
            return super.getMACAddressString(networkInterface);
        }
    }
}

/*
 * Keeps a set of candidate storage devices: the visible subdirectories directly under a mount base
 * directory. A DirectoryListener on that base watches create, modify and delete events and hands a
 * directory to updateMountedDevices. That method rescans the directory, replaces the whole set,
 * picks a default path and calls every registered consumer. startListening and stopListening only
 * forward to the listener. The set starts empty and the default null until the first rescan.
 */
package ch.schiller.services.embedded.io;

import ch.schiller.commons.io.DirectoryListener;
import ch.schiller.services.spi.io.IStorageDevices;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This service tracks mounted directories that are likely to be storage
 * devices.
 *
 */
public final class LinuxMountedStorageDevices implements IStorageDevices {
    private static final Logger LOG = LoggerFactory.getLogger(LinuxMountedStorageDevices.class);

    // Mounted directories. Storages are assumed to be directories directly below the base directory.
    private Set<Path> storageDevicePaths = Collections.emptySet();
    /**
     * Null whenever the latest rescan found no device; otherwise one element of the set in HashSet
     * iteration order, so which of several paths becomes the default is not defined.
     */
    private final ObjectProperty<Path> defaultStorageDevicePath = new SimpleObjectProperty<>();
    // Listener for the directory containing the mounted devices
    private final DirectoryListener mountListener;
    /**
     * Synchronized so listeners can be added or removed from other threads; forEach on this
     * wrapper holds the list lock while notifying, so add or remove calls wait for a notification
     * round to end.
     */
    private final List<Consumer<Set<Path>>> storageDeviceListeners = Collections.synchronizedList(new ArrayList<>());


    public LinuxMountedStorageDevices(Path mountBase) {
        mountListener = new DirectoryListener(mountBase, this::updateMountedDevices);
        mountListener.setWatchEvents(new WatchEvent.Kind<?>[]{StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE});
    }

    public Set<Path> getStorageDevicePaths() {
        return new HashSet<>(storageDevicePaths);
    }

    public ReadOnlyObjectProperty<Path> defaultStorageDevicePathProperty() {
        return defaultStorageDevicePath;
    }

    public void addStorageDeviceListener(Consumer<Set<Path>> storageDeviceListener) {
        storageDeviceListeners.add(storageDeviceListener);
    }

    public void removeStorageDeviceListener(Consumer<Set<Path>> storageDeviceListener) {
        storageDeviceListeners.remove(storageDeviceListener);
    }


    public void startListening() {
        mountListener.startListening();
    }

    public void stopListening() {
        mountListener.stopListening();
    }


    private void updateMountedDevices(Path directory) {
        Set<Path> availablePaths = new HashSet<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
            stream.forEach(path -> {
                if (isStorageDevice(path)) {
                    availablePaths.add(path);
                }
            });
        } catch (IOException ex) {
            LOG.error("Error while enumerating mounted devices", ex);
        }
        // The set is replaced rather than edited, so a copy taken by getStorageDevicePaths never
        // sees a half-built scan. If the stream failed, whatever paths were found before the
        // error, possibly none, are still published.
        storageDevicePaths = availablePaths;

        defaultStorageDevicePath.set(availablePaths.isEmpty() ? null : availablePaths.iterator().next());

        fireDevicesChanged();
    }

    private boolean isStorageDevice(Path path) {
        try {
            // On Linux, Files.isHidden is true for names starting with a dot, so such entries are
            // skipped; a failing check counts as not a device.
            return Files.isDirectory(path) && ! Files.isHidden(path);
        } catch (IOException ex) {
            LOG.error("Error while checking storage device {}", path, ex);
            return false;
        }
    }

    private void fireDevicesChanged() {
        storageDeviceListeners.forEach(l -> l.accept(storageDevicePaths));
    }

}

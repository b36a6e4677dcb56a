package ch.schiller.services.spi.io;

import java.nio.file.Path;
import java.util.Set;
import java.util.function.Consumer;

import javafx.beans.property.ReadOnlyObjectProperty;

/**
 * Service to provide information about locally available storage devices
 * (like USB sticks).
 *
 */
public interface IStorageDevices {
    /**
     * Get a set of paths to external storage devices (optical,
     * magnetic, USB sticks...) where user may store locally created
     * datasets.
     *
     * @return set of storage device paths
     */
    Set<Path> getStorageDevicePaths();

    /**
     * Returns a property containing a path of a mounted device. The property
     * can be used to choose a preferred storage device.
     *
     * @return property with the default storage device path
     */
    ReadOnlyObjectProperty<Path> defaultStorageDevicePathProperty();

    /**
     * Attach a listener which will be informed about changes in
     * storage devices.
     *
     * @param listener listener receiving the current set of storage device paths
     */
    void addStorageDeviceListener(Consumer<Set<Path>> listener);

    /**
     * Remove a listener from the listener list.
     *
     * @param listener listener to remove
     */
    void removeStorageDeviceListener(Consumer<Set<Path>> listener);

}

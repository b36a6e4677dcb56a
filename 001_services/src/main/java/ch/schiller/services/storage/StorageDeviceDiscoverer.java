/*
 * Copies the storage device paths reported by an optional device service into an observable list.
 * start registers a listener and loads the current paths, and stop removes that same listener
 * instance, which is kept in a field so the two references match. When no service is registered,
 * both calls do nothing and the list is left as it was. Every update replaces the list's whole
 * contents.
 */
package ch.schiller.services.storage;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.services.spi.io.IStorageDevices;

import java.nio.file.Path;
import java.util.Set;
import java.util.function.Consumer;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public final class StorageDeviceDiscoverer {
    
    private final Consumer<Set<Path>> storageDeviceListener = this::updateStorageDevicePaths;
    private final ObservableList<Path> storagePaths = FXCollections.observableArrayList();
    
    public void start() {
        ServiceLookup.lookupOptional(IStorageDevices.class).ifPresent(service -> {
            service.addStorageDeviceListener(storageDeviceListener);
            updateStorageDevicePaths(service.getStorageDevicePaths());
        });
    }
    
    public void stop() {
        ServiceLookup.lookupOptional(IStorageDevices.class).ifPresent(service -> {
            service.removeStorageDeviceListener(storageDeviceListener);
        });
    }
    
    public ObservableList<Path> getStoragePaths() {
        return storagePaths;
    }
    
    private void updateStorageDevicePaths(Set<Path> storagePaths) {
        this.storagePaths.setAll(storagePaths);
    }
    
}

/*
 * Tests that LinuxMountedStorageDevices reports the visible folders under a mount base and that
 * StorageDeviceDiscoverer follows them. The discoverer's path list is copied into a queue on every
 * change. awaitPaths consumes those copies until one equals the expected set. The default storage
 * path follows the remaining folder and becomes null once none is left.
 */
package ch.schiller.services.embedded.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.services.storage.StorageDeviceDiscoverer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.collections.ListChangeListener;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinuxMountedStorageDevicesTest {

    @TempDir
    Path mountBase;

    private LinuxMountedStorageDevices devices;
    /**
     * Each entry is a full copy of the discoverer's list after one change, not just the delta.
     */
    private final BlockingQueue<Set<Path>> seen = new LinkedBlockingQueue<>();

    @AfterEach
    void tearDown() {
        devices.stopListening();
        ServiceLookup.remove(devices);
    }

    private void awaitPaths(final Path... expected) throws InterruptedException {
        final Set<Path> wanted = Set.of(expected);
        Set<Path> last;
        do {
            // Each poll waits up to 20 seconds for the next change, and intermediate lists are
            // skipped; a timeout gives null, which ends the loop and fails the assertion.
            last = seen.poll(20, TimeUnit.SECONDS);
        } while (last != null && !last.equals(wanted));
        assertEquals(wanted, last);
    }

    @Test
    void followsFoldersThatAppearAndDisappearUnderTheMountFolder() throws Exception {
        final Path first = Files.createDirectory(mountBase.resolve("usb1"));
        // A hidden folder and a plain file must not count as storage devices; the first expected
        // set holds only usb1.
        Files.createDirectory(mountBase.resolve(".hidden"));
        Files.createFile(mountBase.resolve("file.txt"));
        devices = new LinuxMountedStorageDevices(mountBase);
        ServiceLookup.add(devices);
        final StorageDeviceDiscoverer discoverer = new StorageDeviceDiscoverer();
        // The list is copied into a HashSet, so the comparison ignores order.
        discoverer.getStoragePaths().addListener((ListChangeListener<Path>) change -> seen.add(new HashSet<>(change.getList())));
        discoverer.start();

        devices.startListening();
        awaitPaths(first);
        final Path second = Files.createDirectory(mountBase.resolve("usb2"));
        awaitPaths(first, second);
        Files.delete(first);
        awaitPaths(second);
        // After usb1 is gone, the default moves to the folder that is left.
        assertEquals(second, devices.defaultStorageDevicePathProperty().get());
        Files.delete(second);
        awaitPaths();
        // With no folder left, the default path is null.
        assertNull(devices.defaultStorageDevicePathProperty().get());
        discoverer.stop();
    }
}

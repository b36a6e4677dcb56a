/*
 * Keeps a running count of the bytes used in storage and maps the remaining free space onto a
 * three-level fill state that others can observe. When the service is built, a scheduled task
 * walks the storage folder once and adds up file sizes. After that, stored-recording and
 * deleted-recording messages add or subtract the sizes of each recording's files. The total sits
 * in an AtomicLong shared by the walk and the message handler. Each change recomputes the state
 * from total capacity minus used bytes.
 */
package ch.schiller.services.storage;

import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.RecordingFile;
import ch.schiller.services.TaskScheduler;
import ch.schiller.services.messaging.EMessageType;
import ch.schiller.services.messaging.IMessageListener;
import ch.schiller.services.messaging.Message;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageCapacityService implements IStorageCapacityService, IMessageListener {
    
    private final long totalStorage;
    /**
     * Both thresholds are amounts of free space, in the same unit as totalStorage. All three
     * states can only be reached when thresholdAlmostFull is larger than thresholdFull.
     */
    private final long thresholdAlmostFull;
    private final long thresholdFull;
    
    /**
     * Atomic because the background walk and message delivery both update it.
     */
    private final AtomicLong usedSpace = new AtomicLong(0L);
    
    private final ObjectProperty<EStorageCapacityState> capacityStateProperty = new SimpleObjectProperty<>(EStorageCapacityState.Empty);
    
    private static final Logger LOG = LoggerFactory.getLogger(StorageCapacityService.class);
    
    public StorageCapacityService(long totalStorage, long thresholdAlmostFull, long thresholdFull, Path storagePath) {
        this.totalStorage = totalStorage;
        this.thresholdAlmostFull = thresholdAlmostFull;
        this.thresholdFull = thresholdFull;
        
        // A delay of 0 starts the walk as soon as the scheduler allows, so a slow traversal of a
        // large folder tree doesn't block the constructor.
        TaskScheduler.getInstance().schedule(() -> {
            getInitialSize(storagePath);
        }, 0, TimeUnit.SECONDS);
    }
    
    @Override
    public ReadOnlyObjectProperty<EStorageCapacityState> capacityStateProperty() {
        return capacityStateProperty;
    }
    
    @Override
    public boolean acceptMessage(Message message) {
        return message.getType() == EMessageType.RecordingStored || message.getType() == EMessageType.RecordingDeleted;
    }
    
    @Override
    public void messageReceived(Message message) {
        
        switch (message.getType()) {
            case RecordingStored: {
                // The payload type depends on the message type: stored messages carry
                // RecordingData, while deleted messages carry the Recording itself.
                RecordingData data = (RecordingData) message.getPayload();
                for (RecordingFile current : data.getRecording().getRecordingFiles()) {
                    usedSpace.addAndGet(current.getFilesize());
                }
                break;
            }
            case RecordingDeleted: {
                Recording recording = (Recording) message.getPayload();
                for (RecordingFile current : recording.getRecordingFiles()) {
                    // Example: deleting a recording whose files are 3 and 5 bytes lowers usedSpace
                    // by 8.
                    usedSpace.addAndGet(-current.getFilesize());
                }
                break;
            }
            default:
                break;
        }
        // Runs for each accepted message. acceptMessage lets only the two recording types through,
        // so the default branch only triggers a recompute.
        updateCapacityState();
    }
    
    private void getInitialSize(Path path) {
        long start = System.currentTimeMillis();
        try {
            // Every file the walk visits adds the size from its attributes. Files that can't be
            // read and directory errors return CONTINUE, so one bad entry doesn't stop the count.
            Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    usedSpace.addAndGet(attrs.size());
                    return FileVisitResult.CONTINUE;
                }
                
                @Override
                public FileVisitResult visitFileFailed(Path file, IOException ex) {
                    return FileVisitResult.CONTINUE;
                }
                
                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException ex) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ex) {
            // An I/O failure at the start is logged, and whatever was counted before the failure
            // is kept.
            LOG.error("getInitialSize error  {}", ex);
        }
        LOG.info("Initial Storage Size is {} and took {} ms", usedSpace.get(), System.currentTimeMillis() - start);
        // The state is set on the JavaFX application thread, where observers of JavaFX properties
        // are normally notified.
        Platform.runLater(() -> {
            updateCapacityState();
        });
    }
    
    /**
     * Example with total 100, almostFull 20 and full 5. Used 70 leaves 30 free, which is Empty.
     * Used 90 leaves 10, which is AlmostFull. Used 96 leaves 4, which is Full. Free space exactly
     * equal to a threshold falls into the fuller state.
     */
    private void updateCapacityState() {
        long availableSpace = totalStorage - usedSpace.get();
        if (availableSpace > thresholdAlmostFull) {
            capacityStateProperty.set(EStorageCapacityState.Empty);
        } else if (availableSpace > thresholdFull) {
            capacityStateProperty.set(EStorageCapacityState.AlmostFull);
        } else {
            capacityStateProperty.set(EStorageCapacityState.Full);
        }
    }
}

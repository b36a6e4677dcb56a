/*
 * Checks StorageCapacityService with a capacity of 100 bytes, almost full at 20 free or less, full
 * at 5 free or less. It counts the bytes under the folder and its subfolders, then shifts the
 * count by the file sizes of recordings reported stored or deleted through MessageService. Files
 * of 60 and 25 bytes leave 15 free, which is almost full. Storing 6 and 4 leaves 5 free, which is
 * full. Deleting 1 gives 6 free, almost full again, and deleting 15 more gives 21 free, which is
 * empty.
 */
package ch.schiller.services.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.RecordingFile;
import ch.schiller.services.FxToolkit;
import ch.schiller.services.messaging.MessageFactory;
import ch.schiller.services.messaging.MessageService;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The bytes used under the storage folder, then stored and deleted recordings, give the capacity state. */
class StorageCapacityServiceTest {

    /**
     * Only the file sizes of the recording matter to the capacity count.
     */
    private static Recording recording(final long... fileSizes) {
        final Recording recording = new Recording();
        for (final long size : fileSizes) {
            final RecordingFile file = new RecordingFile();
            file.setFilesize(size);
            recording.getRecordingFiles().add(file);
        }
        return recording;
    }

    private static EStorageCapacityState state(final StorageCapacityService service) throws Exception {
        // The state property is read on the FX thread.
        return FxToolkit.call(() -> service.capacityStateProperty().get());
    }

    @Test
    void mapsTheUsedBytesToTheCapacityState(@TempDir final Path folder) throws Exception {
        FxToolkit.start();
        Files.write(folder.resolve("a.sema3"), new byte[60]);
        Files.write(Files.createDirectory(folder.resolve("sub")).resolve("b.sema3"), new byte[25]);
        // 100 bytes in all, almost full at 20 free or less, full at 5 free or less
        final StorageCapacityService service = new StorageCapacityService(100, 20, 5, folder);
        final MessageService messages = new MessageService();
        // Registered as a listener, the service updates on each published recording message.
        messages.addListener(service);
        // Waits because the first scan of the folder isn't done when the constructor returns; the
        // check exception is wrapped since the condition can't throw one.
        FxToolkit.await(() -> {
            try {
                return state(service) == EStorageCapacityState.AlmostFull;
            } catch (final Exception ex) {
                throw new IllegalStateException(ex);
            }
        });

        messages.publish(MessageFactory.createRecordingStoredMessage(new RecordingData(recording(6, 4))));
        assertEquals(EStorageCapacityState.Full, state(service), "5 free");
        messages.publish(MessageFactory.createRecordingDeletedMessage(recording(1)));
        assertEquals(EStorageCapacityState.AlmostFull, state(service), "6 free");
        messages.publish(MessageFactory.createRecordingDeletedMessage(recording(15)));
        assertEquals(EStorageCapacityState.Empty, state(service), "21 free");
    }
}

// Stand-in for the maker's persistence SPI (ch.schiller.persistence.spi.storage.IStorageManager): where the recording
// files are kept on the device.
package ch.schiller.persistence.spi.storage;

import ch.schiller.ecg.pdms.model.RecordingFile;

import java.nio.file.Path;

public interface IStorageManager {

    /** The path of the file in the local storage. */
    Path getLocalStoragePath(RecordingFile recordingFile);

    /**
     * Deletes the file from the local storage (nothing when it is not there).
     *
     * @throws ch.schiller.persistence.spi.exceptions.PersistenceException when it cannot be deleted
     */
    void deleteFile(RecordingFile recordingFile);
}

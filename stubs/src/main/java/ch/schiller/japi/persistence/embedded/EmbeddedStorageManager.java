// Stand-in for the maker's local database (ch.schiller.japi.persistence.embedded): the recording files kept in a folder
// of the device, by their file names.
package ch.schiller.japi.persistence.embedded;

import ch.schiller.ecg.pdms.model.RecordingFile;
import ch.schiller.persistence.spi.exceptions.PersistenceException;
import ch.schiller.persistence.spi.storage.IStorageManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class EmbeddedStorageManager implements IStorageManager {

    private final Path folder;

    public EmbeddedStorageManager(final Path folder) {
        this.folder = folder;
    }

    @Override
    public Path getLocalStoragePath(final RecordingFile recordingFile) {
        return folder.resolve(recordingFile.getFilename());
    }

    @Override
    public void deleteFile(final RecordingFile recordingFile) {
        try {
            Files.deleteIfExists(getLocalStoragePath(recordingFile));
        } catch (final IOException ex) {
            throw new PersistenceException("Cannot delete " + recordingFile.getFilename(), ex);
        }
    }
}

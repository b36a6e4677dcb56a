// Stand-in for the maker's persistence library (ch.schiller.persistence.semaserver.storage.StorageWorkerInsert): sends
// a recording file with its patient information to the data server.
package ch.schiller.persistence.semaserver.storage;

import ch.schiller.ecg.pdms.dto.v1.PatientItemDTO;
import ch.schiller.persistence.semaserver.SemaServerCall;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

public class StorageWorkerInsert implements Callable<Void> {

    private final PatientItemDTO patientItem;
    private final Path file;

    public StorageWorkerInsert(final PatientItemDTO patientItem, final Path file) {
        this.patientItem = patientItem;
        this.file = file;
    }

    /**
     * @throws IOException when the file cannot be read
     * @throws ch.schiller.semaserver.util.exception.WebServiceException when the server refuses the file (403 when it
     *                                                                   has it already) or cannot be reached
     */
    @Override
    public Void call() throws IOException {
        SemaServerCall.callServer("storage/insert", patientItem, file.getFileName().toString(), Files.readAllBytes(file));
        return null;
    }
}

// Stand-in for the maker's persistence SPI (ch.schiller.persistence.spi.IRecordingService): the stored recordings.
package ch.schiller.persistence.spi;

import ch.schiller.commons.service.IService;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.RecordingFile;
import ch.schiller.persistence.spi.criteria.Query;

import java.util.Collection;
import java.util.List;

public interface IRecordingService extends IService {

    /** The recordings matching the query, each with its visit and patient. */
    List<Recording> getRecordingList(Query<Recording> query);

    /** The recording with the unique id, null when there is none. */
    Recording getRecording(String id);

    /** Stores the recording's values; the files are added to and removed from its files (null for none). */
    void updateRecording(Recording recording, Collection<RecordingFile> addedFiles,
                         Collection<RecordingFile> removedFiles);

    void deleteRecording(Recording recording);
}

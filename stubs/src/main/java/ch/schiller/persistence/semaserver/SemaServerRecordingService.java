// Stand-in for the maker's persistence library (ch.schiller.persistence.semaserver.SemaServerRecordingService): the
// recordings stored on the data server.
package ch.schiller.persistence.semaserver;

import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.SimpleRecording;
import ch.schiller.persistence.spi.criteria.Query;

import java.util.List;

public class SemaServerRecordingService {

    /** The recordings matching the query. */
    @SuppressWarnings("unchecked")
    public List<SimpleRecording> getSimpleRecordingList(final Query<Recording> query) {
        return SemaServerCall.call(List.class, "recording/list", query);
    }

    /** The recording with the id, null when there is none. */
    public Recording getRecording(final String id) {
        return SemaServerCall.call(Recording.class, "recording/get", id);
    }
}

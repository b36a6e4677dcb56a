// Stand-in for the maker's persistence library (ch.schiller.persistence.semaserver.SemaServerWorkItemService): the
// work list orders on the data server.
package ch.schiller.persistence.semaserver;

import ch.schiller.ecg.pdms.model.EWorkItemState;
import ch.schiller.ecg.pdms.model.WorkItem;

import java.util.List;

public class SemaServerWorkItemService {

    /** At most maxResults work items of the device in the state, each with its visit and patient. */
    @SuppressWarnings("unchecked")
    public List<WorkItem> getAllWorkItems(final String deviceId, final EWorkItemState state, final int maxResults) {
        return SemaServerCall.call(List.class, "worklist/list", deviceId, state, maxResults);
    }

    /** Sets the state of the device's work item with the job id; the server refuses an unknown one. */
    public void updateWorkItemState(final String deviceId, final Long jobId, final EWorkItemState state) {
        SemaServerCall.call(Object.class, "worklist/state", deviceId, jobId, state);
    }
}

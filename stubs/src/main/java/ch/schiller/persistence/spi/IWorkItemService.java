// Stand-in for the maker's persistence SPI (ch.schiller.persistence.spi.IWorkItemService): the stored work list
// orders.
package ch.schiller.persistence.spi;

import ch.schiller.ecg.pdms.model.EWorkItemState;
import ch.schiller.ecg.pdms.model.WorkItem;

public interface IWorkItemService {

    /** Sets the state of the device's work item with the job id (nothing when there is none). */
    void updateWorkItemState(String deviceId, Long jobId, EWorkItemState state);

    /** The work item with the job id, with its visit and patient; null when there is none. */
    WorkItem getWorkItemByJobId(Long jobId);
}

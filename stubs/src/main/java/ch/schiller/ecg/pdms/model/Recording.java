// Stand-in for the maker's data model (ch.schiller.ecg.pdms.model.Recording): a stored recording of a visit.
package ch.schiller.ecg.pdms.model;

import java.io.Serializable;
import java.time.ZonedDateTime;

public class Recording implements Serializable {

    /** The unique id of the stored entry. */
    private String id;
    /** The id of the order (work item) the recording was made for. */
    private Long jobId;
    private ZonedDateTime startTime;
    private Visit visit;

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(final Long jobId) {
        this.jobId = jobId;
    }

    public ZonedDateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(final ZonedDateTime startTime) {
        this.startTime = startTime;
    }

    public Visit getVisit() {
        return visit;
    }

    public void setVisit(final Visit visit) {
        this.visit = visit;
    }
}

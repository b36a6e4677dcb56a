// Stand-in for the maker's data model (ch.schiller.ecg.pdms.model.WorkItem): a work list order.
package ch.schiller.ecg.pdms.model;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.Objects;

public class WorkItem implements Serializable, Cloneable {

    /** The order's job number, the same on the server and on the device. */
    private Long jobId;
    /** The order number of the hospital. */
    private String orderId;
    /** The device the order was given to. */
    private String deviceId;
    private ERecordingType recordingType;
    private EWorkItemState state;
    private ZonedDateTime startTime;
    /** The visit (with its patient) the order belongs to. */
    private Visit visit;

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(final Long jobId) {
        this.jobId = jobId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(final String orderId) {
        this.orderId = orderId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(final String deviceId) {
        this.deviceId = deviceId;
    }

    public ERecordingType getRecordingType() {
        return recordingType;
    }

    public void setRecordingType(final ERecordingType recordingType) {
        this.recordingType = recordingType;
    }

    public EWorkItemState getState() {
        return state;
    }

    public void setState(final EWorkItemState state) {
        this.state = state;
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

    /** True when the work items' own values are equal (the visit is not compared). */
    public boolean equalsShallow(final WorkItem other) {
        return other != null && Objects.equals(jobId, other.jobId) && Objects.equals(orderId, other.orderId)
                && Objects.equals(deviceId, other.deviceId) && recordingType == other.recordingType
                && state == other.state && Objects.equals(startTime, other.startTime);
    }

    /** A copy of the work item's own values, sharing the visit. */
    @Override
    public WorkItem clone() {
        try {
            return (WorkItem) super.clone();
        } catch (final CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }
}

// Stand-in for the maker's data model (ch.schiller.ecg.pdms.model.AuditMessageFactory): makes the audit messages of
// this device (registered by the application in the ServiceLookup).
package ch.schiller.ecg.pdms.model;

import ch.schiller.utils.YamlWriter;

import java.time.ZonedDateTime;
import java.util.UUID;

/**
 * The messages' new values are YAML (see {@link YamlWriter}): the recording's type and start time, a work item's job
 * and order id, and the {@link DeviceTimeAuditInfo} and {@link ReportAuditInfo} beans.
 */
public class AuditMessageFactory {

    private final String deviceId;

    public AuditMessageFactory(final String deviceId) {
        this.deviceId = deviceId;
    }

    public AuditMessage createCreateRecordingAuditMessage(final Recording recording) {
        return createRecordingAuditMessage(recording, EAuditMessage.CreateRecording, "Recording created");
    }

    public AuditMessage createDeleteRecordingAuditMessage(final Recording recording) {
        return createRecordingAuditMessage(recording, EAuditMessage.DeleteRecording, "Recording deleted");
    }

    public AuditMessage createUploadRecordingAuditMessage(final Recording recording) {
        return createRecordingAuditMessage(recording, EAuditMessage.UploadRecording, "Recording sent to the server");
    }

    /** The device shuts down after running for the info's up-time. */
    public AuditMessage createShutdownDeviceAuditMessage(final DeviceTimeAuditInfo info) {
        return create(EAuditMessage.ShutdownDevice, "Device", deviceId,
                YamlWriter.getYamlStringForAttributes(info, "upTimeInSeconds"), "Device shut down");
    }

    /** A report was printed (online while recording when online is true). */
    public AuditMessage createPrintReportAuditMessage(final ReportAuditInfo info, final boolean online) {
        return create(online ? EAuditMessage.PrintReportOnline : EAuditMessage.PrintReport, "Report", null,
                YamlWriter.getYamlStringForAttributes(info, "startTime", "pageCount"), "Report printed");
    }

    public AuditMessage createCancelWorkItemAuditMessage(final WorkItem workItem) {
        return create(EAuditMessage.CancelWorkItem, WorkItem.class.getSimpleName(), String.valueOf(workItem.getJobId()),
                YamlWriter.getYamlStringForAttributes(workItem, "jobId", "orderId"), "Work item cancelled");
    }

    private AuditMessage createRecordingAuditMessage(final Recording recording, final EAuditMessage kind,
                                                     final String text) {
        return create(kind, Recording.class.getSimpleName(), recording.getId(),
                YamlWriter.getYamlStringForAttributes(recording, "recordingType", "startTime"), text);
    }

    private AuditMessage create(final EAuditMessage kind, final String objectType, final String objectId,
                                final String newValue, final String text) {
        final AuditMessage message = new AuditMessage();
        message.setId(UUID.randomUUID().toString());
        message.setLogTime(ZonedDateTime.now());
        message.setDeviceId(deviceId);
        message.setObjectType(objectType);
        message.setObjectId(objectId);
        message.setObjectOperation(kind.getOperation());
        message.setNewValue(newValue);
        message.setMessageLevel(EMessageLevel.Info);
        message.setMessage(text);
        return message;
    }

    /** How long the device ran until it was shut down. */
    public static class DeviceTimeAuditInfo {

        private long upTimeInSeconds;

        public DeviceTimeAuditInfo() {
        }

        public DeviceTimeAuditInfo(final long upTimeInSeconds) {
            this.upTimeInSeconds = upTimeInSeconds;
        }

        public long getUpTimeInSeconds() {
            return upTimeInSeconds;
        }

        public void setUpTimeInSeconds(final long upTimeInSeconds) {
            this.upTimeInSeconds = upTimeInSeconds;
        }
    }

    /** A printed report: the start of the recording it shows and its number of pages. */
    public static class ReportAuditInfo {

        private ZonedDateTime startTime;
        private int pageCount;

        public ReportAuditInfo() {
        }

        public ReportAuditInfo(final ZonedDateTime startTime, final int pageCount) {
            this.startTime = startTime;
            this.pageCount = pageCount;
        }

        public ZonedDateTime getStartTime() {
            return startTime;
        }

        public void setStartTime(final ZonedDateTime startTime) {
            this.startTime = startTime;
        }

        public int getPageCount() {
            return pageCount;
        }

        public void setPageCount(final int pageCount) {
            this.pageCount = pageCount;
        }
    }
}

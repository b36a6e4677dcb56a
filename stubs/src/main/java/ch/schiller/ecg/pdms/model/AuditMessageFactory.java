// Stand-in for the maker's data model (ch.schiller.ecg.pdms.model.AuditMessageFactory): makes the audit messages of
// this device (registered by the application in the ServiceLookup).
package ch.schiller.ecg.pdms.model;

import java.time.ZonedDateTime;
import java.util.UUID;

public class AuditMessageFactory {

    private final String deviceId;

    public AuditMessageFactory(final String deviceId) {
        this.deviceId = deviceId;
    }

    public AuditMessage createDeleteRecordingAuditMessage(final Recording recording) {
        return createRecordingAuditMessage(recording, "DeleteRecording", "Recording deleted");
    }

    public AuditMessage createUploadRecordingAuditMessage(final Recording recording) {
        return createRecordingAuditMessage(recording, "UploadRecording", "Recording sent to the server");
    }

    private AuditMessage createRecordingAuditMessage(final Recording recording, final String operation,
                                                     final String text) {
        final AuditMessage message = new AuditMessage();
        message.setId(UUID.randomUUID().toString());
        message.setLogTime(ZonedDateTime.now());
        message.setDeviceId(deviceId);
        message.setObjectType(Recording.class.getSimpleName());
        message.setObjectId(recording.getId());
        message.setObjectOperation(operation);
        message.setNewValue("startTime: " + recording.getStartTime());
        message.setMessage(text);
        return message;
    }
}

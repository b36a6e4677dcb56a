// Stand-in for the maker's data model (ch.schiller.ecg.pdms.model.AuditMessage): an entry of the device's audit trail.
package ch.schiller.ecg.pdms.model;

import java.io.Serializable;
import java.time.ZonedDateTime;

public class AuditMessage implements Serializable {

    private String id;
    private ZonedDateTime logTime;
    private String deviceId;
    private String userId;
    private String objectType;
    private String objectId;
    private String objectOperation;
    private String oldValue;
    private String newValue;
    private EMessageLevel messageLevel;
    private String message;

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public ZonedDateTime getLogTime() {
        return logTime;
    }

    public void setLogTime(final ZonedDateTime logTime) {
        this.logTime = logTime;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(final String deviceId) {
        this.deviceId = deviceId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(final String objectType) {
        this.objectType = objectType;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(final String objectId) {
        this.objectId = objectId;
    }

    /** What was done to the object, e.g. "DeleteRecording". */
    public String getObjectOperation() {
        return objectOperation;
    }

    public void setObjectOperation(final String objectOperation) {
        this.objectOperation = objectOperation;
    }

    /** The value before the change, null when the operation changed none. */
    public String getOldValue() {
        return oldValue;
    }

    public void setOldValue(final String oldValue) {
        this.oldValue = oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(final String newValue) {
        this.newValue = newValue;
    }

    public EMessageLevel getMessageLevel() {
        return messageLevel;
    }

    public void setMessageLevel(final EMessageLevel messageLevel) {
        this.messageLevel = messageLevel;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }
}

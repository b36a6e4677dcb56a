/*
 * Builds every typed Message that code outside this package can create, since the Message
 * constructor is package-private; each static method pairs one EMessageType with a fixed payload
 * type. Publishers pass the result to IMessageService.publish, and subscribers cast the payload
 * according to the message type, so changing a payload type here affects every consumer of that
 * type.
 */
package ch.schiller.services.messaging;

import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.WorkItem;

/**
 * Factory to create the various message types
 */
public class MessageFactory {
    /**
     * Only the static factory methods are meant to be used; the private constructor keeps the
     * class from being instantiated.
     */
    private MessageFactory() {}

    /**
     * The payload is passed through unchecked, so a null patient yields a message with a null
     * payload; only the type must be non-null.
     */
    public static Message<Patient> createPatientUpdatedMessage(Patient patient) {
        return new Message<>(EMessageType.PatientUpdated, patient);
    }

    public static Message<Patient> createPatientStoredMessage(Patient patient) {
        return new Message<>(EMessageType.PatientStored, patient);
    }

    public static Message<Patient> createPatientDeletedMessage(Patient patient) {
        return new Message<>(EMessageType.PatientDeleted, patient);
    }

    public static Message<Recording> createRecordingDeletedMessage(Recording recording) {
        return new Message<>(EMessageType.RecordingDeleted, recording);
    }

    public static Message<Recording> createRecordingTransmittedMessage(Recording recording) {
        return new Message<>(EMessageType.RecordingTransmitted, recording);
    }

    public static Message<Recording> createRecordingTransmittionFailedMessage(Recording recording) {
        return new Message<>(EMessageType.RecordingTransmissionFailed, recording);
    }

    public static Message<Recording> createRecordingUpdatedMessage(Recording recording) {
        return new Message<>(EMessageType.RecordingUpdated, recording);
    }

    /**
     * Unlike the other recording messages, a failed store carries the Throwable that caused it
     * rather than a recording, so listeners for RecordingStoreFailed receive the exception as
     * payload.
     */
    public static Message<Throwable> createRecordingStoreFailedMessage(Throwable throwable) {
        return new Message<>(EMessageType.RecordingStoreFailed, throwable);
    }

    /**
     * A stored recording is published with its RecordingData, not with a Recording as the update,
     * delete, transmit and PDF export messages are.
     */
    public static Message<RecordingData> createRecordingStoredMessage(RecordingData recordingData) {
        return new Message<>(EMessageType.RecordingStored, recordingData);
    }

    public static Message<WorkItem> createWorkItemStoredMessage(WorkItem workItem) {
        return new Message<>(EMessageType.WorkItemStored, workItem);
    }

    public static Message<WorkItem> createWorkItemDeletedMessage(WorkItem workItem) {
        return new Message<>(EMessageType.WorkItemDeleted, workItem);
    }

    public static Message<WorkItem> createWorkItemUpdatedMessage(WorkItem workItem) {
        return new Message<>(EMessageType.WorkItemUpdated, workItem);
    }

    public static Message<WorkItem> createWorkItemCompletedMessage(WorkItem workItem) {
        return new Message<>(EMessageType.WorkItemCompleted, workItem);
    }

    public static Message<WorkItem> createWorkItemCancelledMessage(WorkItem workItem) {
        return new Message<>(EMessageType.WorkItemCancelled, workItem);
    }

    public static Message<Recording> createRecordingPdfExportedMessage(Recording recording) {
        return new Message<>(EMessageType.RecordingPdfExported, recording);
    }
}

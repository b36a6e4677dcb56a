package ch.schiller.services.messaging;

/**
 * Enumeration used to mark the message type
 * @see Message
 * @see IMessageService
 */
public enum EMessageType {
    /**
     * Each constant pairs with one factory method in MessageFactory, which fixes the payload type
     * a listener can cast to.
     */
    PatientStored, PatientUpdated, PatientDeleted,
    RecordingStored, RecordingStoreFailed, RecordingUpdated, RecordingDeleted, RecordingTransmitted, RecordingTransmissionFailed,
    WorkItemStored, WorkItemUpdated, WorkItemDeleted, WorkItemCompleted, WorkItemCancelled,
    RecordingPdfExported
}

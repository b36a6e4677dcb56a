// Stand-in for the maker's data model (ch.schiller.ecg.pdms.model.EAuditMessage): the kinds of audit messages, each
// stored under its operation name.
package ch.schiller.ecg.pdms.model;

public enum EAuditMessage {
    CreateRecording,
    DeleteRecording,
    UploadRecording,
    PrintReport,
    PrintReportOnline,
    ShutdownDevice,
    CancelWorkItem;

    /** The operation an audit message of this kind is stored with (its objectOperation). */
    public String getOperation() {
        return name();
    }

    /** The kind stored with the operation, null when the operation is none of them. */
    public static EAuditMessage fromOperation(final String operation) {
        for (final EAuditMessage kind : values()) {
            if (kind.getOperation().equals(operation)) {
                return kind;
            }
        }
        return null;
    }
}

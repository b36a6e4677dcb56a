/*
 * Immutable holder that pairs a recording with the sync state an upload produced, the time of the
 * result and any exception raised. Equality and hashing cover the recording, state and exception,
 * but not the time.
 */
package ch.schiller.services.upload;

import ch.schiller.ecg.pdms.model.ERecordingSyncState;
import ch.schiller.ecg.pdms.model.Recording;

import java.time.LocalDateTime;
import java.util.Objects;

/**
 * Value class containing the result of an upload.
 */
public final class UploadResult {
    /**
     * Left out of equals and hashCode, so two results that differ only in time are equal.
     */
    private final LocalDateTime dateTime;
    private final Recording recording;
    private final ERecordingSyncState syncState;
    /**
     * Compared with Objects.equals, which for a Throwable means the same instance unless a
     * subclass overrides equals.
     */
    private final Throwable exception;

    public UploadResult(LocalDateTime dateTime, Recording recording, ERecordingSyncState syncState, Throwable exception) {
        this.dateTime = dateTime;
        this.recording = recording;
        this.syncState = syncState;
        this.exception = exception;
    }

    public LocalDateTime getDateTime() {
        return dateTime;
    }

    public Recording getRecording() {
        return recording;
    }

    public ERecordingSyncState getSyncState() {
        return syncState;
    }

    public Throwable getException() {
        return exception;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, which keeps hashCode consistent with it. Starting
        // from 5, each step computes hash = 11 * hash + the field's hash, and a null field
        // contributes 0.
        int hash = 5;
        hash = 11 * hash + Objects.hashCode(this.recording);
        hash = 11 * hash + Objects.hashCode(this.syncState);
        hash = 11 * hash + Objects.hashCode(this.exception);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final UploadResult other = (UploadResult) obj;
        if (!Objects.equals(this.recording, other.recording)) {
            return false;
        }
        // Enum constants are compared by identity.
        if (this.syncState != other.syncState) {
            return false;
        }
        if (!Objects.equals(this.exception, other.exception)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Shows only the recording id, or "null" when there is no recording, rather than the whole
        // recording.
        return "UploadResult{" + "dateTime=" + dateTime + ", recording=" + (recording != null ? recording.getId() : "null") + ", syncState=" + syncState + ", exception=" + exception + '}';
    }

}

package ch.schiller.services.embedded.recordinglist;

import ch.schiller.ecg.pdms.model.ERecordingSyncState;
import ch.schiller.ecg.pdms.model.Recording;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Objects;
import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import javax.annotation.Nonnull;

/**
 * List row for one recording, with UI state for sync progress and multi-selection; identity is the
 * recording id only.
 */
public final class RecordingListEntry {

  private final BooleanProperty syncingProperty = new SimpleBooleanProperty(false);
  private final Recording recording;
  private final BooleanProperty multiselectionProperty = new SimpleBooleanProperty(false);


  public RecordingListEntry(Recording recording) {
    // The recording must be non-null, so the null checks on it in the extractors never trigger.
    this.recording = Objects.requireNonNull(recording, "recording");
  }

  public Recording getRecording() {
    return recording;
  }

  public BooleanProperty syncingProperty() {
    return syncingProperty;
  }

  public BooleanProperty multiselectionProperty() {
    return multiselectionProperty;
  }

  /**
   * Uses only the recording id, matching equals, so two entries for the same recording collide in
   * hash sets.
   */
  @Override
  public int hashCode() {
    int hash = 5;
    hash = 97 * hash + Objects.hashCode(this.recording.getId());
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    // Exact class check rather than instanceof; the class is final, so the two agree.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final RecordingListEntry other = (RecordingListEntry) obj;
    // Entries with the same recording id are equal even if their UI flags differ; two null ids are
    // also equal.
    return Objects.equals(this.recording.getId(), other.recording.getId());
  }

  /**
   * Compares two entries by visit id.
   *
   * @param first The first entry.
   * @param second The second entry.
   * @return a negative, zero or positive value for ascending order of the given values.
   */
  public static int compareByVisitId(RecordingListEntry first, RecordingListEntry second) {
    // Case-insensitive; a missing visit or visit id counts as an empty string and sorts first.
    return extractVisitId(first).compareToIgnoreCase(extractVisitId(second));
  }

  @Nonnull
  private static String extractVisitId(RecordingListEntry entry) {
    if (entry.getRecording() != null
        && entry.getRecording().getVisit() != null
        && entry.getRecording().getVisit().getVisitId() != null) {
      return entry.getRecording().getVisit().getVisitId();
    }
    return "";
  }

  /**
   * Compares two entries by patient id.
   *
   * @param first The first entry.
   * @param second The second entry.
   * @return a negative, zero or positive value for ascending order of the given values.
   */
  public static int compareByPatientId(RecordingListEntry first, RecordingListEntry second) {
    // Case-insensitive; a missing patient id counts as empty and sorts first.
    return extractPatientId(first).compareToIgnoreCase(extractPatientId(second));
  }

  @Nonnull
  private static String extractPatientId(RecordingListEntry entry) {
    if (entry.getRecording() != null
        && entry.getRecording().getVisit() != null
        && entry.getRecording().getVisit().getPatient() != null
        && entry.getRecording().getVisit().getPatient().getPatientId() != null) {
      return entry.getRecording().getVisit().getPatient().getPatientId();
    }
    return "";
  }

  /**
   * Compares two entries by last name.
   *
   * @param first The first entry.
   * @param second The second entry.
   * @return a negative, zero or positive value for ascending order of the given values.
   */
  public static int compareByLastname(RecordingListEntry first, RecordingListEntry second) {
    // Case-insensitive; a missing last name counts as empty and sorts first.
    return extractLastName(first).compareToIgnoreCase(extractLastName(second));
  }

  @Nonnull
  private static String extractLastName(RecordingListEntry entry) {
    if (entry.getRecording() != null
        && entry.getRecording().getVisit() != null
        && entry.getRecording().getVisit().getPatient() != null
        && entry.getRecording().getVisit().getPatient().getLastname() != null) {
      return entry.getRecording().getVisit().getPatient().getLastname();
    }
    return "";
  }

  /**
   * Compares two entries by first name.
   *
   * @param first The first entry.
   * @param second The second entry.
   * @return a negative, zero or positive value for ascending order of the given values.
   */
  public static int compareByFirstname(RecordingListEntry first, RecordingListEntry second) {
    // Unlike the other text comparators this one is case-sensitive, so "b" sorts after "Z".
    return extractFirstName(first).compareTo(extractFirstName(second));
  }

  @Nonnull
  private static String extractFirstName(RecordingListEntry entry) {
    if (entry.getRecording() != null
        && entry.getRecording().getVisit() != null
        && entry.getRecording().getVisit().getPatient() != null
        && entry.getRecording().getVisit().getPatient().getFirstname() != null) {
      return entry.getRecording().getVisit().getPatient().getFirstname();
    }
    return "";
  }

  /**
   * Compares two entries by start time.
   *
   * @param first The first entry.
   * @param second The second entry.
   * @return a negative, zero or positive value for ascending order of the given values.
   */
  public static int compareByStartTime(RecordingListEntry first, RecordingListEntry second) {
    // A missing start time counts as the epoch in UTC, so such entries sort before any real time.
    return extractStartDateTime(first).compareTo(extractStartDateTime(second));
  }

  @Nonnull
  private static ZonedDateTime extractStartDateTime(RecordingListEntry entry) {
    if (entry.getRecording() != null && entry.getRecording().getStartTime() != null) {
      return entry.getRecording().getStartTime();
    }
    return ZonedDateTime.ofInstant(Instant.ofEpochMilli(0), ZoneOffset.UTC);
  }

  /**
   * Compares two entries by sync state.
   *
   * @param first The first entry.
   * @param second The second entry.
   * @return a negative, zero or positive value for ascending order of the given values.
   */
  public static int compareBySyncState(RecordingListEntry first, RecordingListEntry second) {
    // A null sync state counts as NotSynced; the order follows the declaration order of the sync
    // state enum.
    ERecordingSyncState syncState1 =
        Optional.ofNullable(first.getRecording().getSynced()).orElse(ERecordingSyncState.NotSynced);
    ERecordingSyncState syncState2 =
        Optional.ofNullable(second.getRecording().getSynced()).orElse(ERecordingSyncState.NotSynced);
    return syncState1.compareTo(syncState2);
  }

  /**
   * Compares two entries by alternate patient id.
   *
   * @param first The first entry.
   * @param second The second entry.
   * @return a negative, zero or positive value for ascending order of the given values.
   */
  public static int compareByAlternatePatientId(RecordingListEntry first, RecordingListEntry second) {
    // Case-insensitive; a missing alternate patient id counts as empty and sorts first.
    return extractAlternatePatientId(first).compareToIgnoreCase(extractAlternatePatientId(second));
  }

  @Nonnull
  private static String extractAlternatePatientId(RecordingListEntry entry) {
    if (entry.getRecording() != null
        && entry.getRecording().getVisit() != null
        && entry.getRecording().getVisit().getPatient() != null
        && entry.getRecording().getVisit().getPatient().getAlternatePatientId() != null) {
      return entry.getRecording().getVisit().getPatient().getAlternatePatientId();
    }
    return "";
  }

  /**
   * Compares two entries by visit code.
   *
   * @param first The first entry.
   * @param second The second entry.
   * @return a negative, zero or positive value for ascending order of the given values.
   */
  public static int compareByVisitCode(RecordingListEntry first, RecordingListEntry second) {
    // Case-insensitive; a missing visit code counts as empty and sorts first.
    return extractVisitCode(first).compareToIgnoreCase(extractVisitCode(second));
  }

  private static String extractVisitCode(RecordingListEntry entry) {
    if (entry.getRecording() != null && entry.getRecording().getVisitCode() != null) {
      return entry.getRecording().getVisitCode();
    }
    return "";
  }

  /**
   * Compares two entries by trial id.
   *
   * @param first The first entry.
   * @param second The second entry.
   * @return a negative, zero or positive value for ascending order of the given values.
   */
  public static int compareByTrialId(RecordingListEntry first, RecordingListEntry second) {
    // Case-insensitive; a missing trial id counts as empty and sorts first.
    return extractTrialId(first).compareToIgnoreCase(extractTrialId(second));
  }

  private static String extractTrialId(RecordingListEntry entry) {
    if (entry.getRecording() != null && entry.getRecording().getTrialId() != null) {
      return entry.getRecording().getTrialId();
    }
    return "";
  }


}

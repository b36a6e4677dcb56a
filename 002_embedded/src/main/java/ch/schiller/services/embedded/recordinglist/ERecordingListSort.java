/*
 * Enumerates the sortable columns of the recording list: each constant binds one
 * RecordingListEntry comparison function, and its display name is translated through
 * EnumTranslator.
 */
package ch.schiller.services.embedded.recordinglist;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.ui.search.ISortableField;

import java.util.Comparator;

public enum ERecordingListSort implements ISortableField<RecordingListEntry> {

  PID(RecordingListEntry::compareByPatientId),
  VID(RecordingListEntry::compareByVisitId),
  LastName(RecordingListEntry::compareByLastname),
  DateTime(RecordingListEntry::compareByStartTime),
  SyncState(RecordingListEntry::compareBySyncState),
  ;

  /**
   * Fixed at construction, so every getComparator call returns the same ascending comparator for
   * this column.
   */
  private final Comparator<RecordingListEntry> comparator;



  ERecordingListSort(Comparator<RecordingListEntry> comparator) {
    this.comparator = comparator;
  }

  @Override
  public String getDisplayName() {
    return EnumTranslator.translate(this);
  }

  @Override
  public Comparator<RecordingListEntry> getComparator() {
    return comparator;
  }



}

// Stand-in for the maker's data model (ch.schiller.ecg.pdms.model.EWorkItemState): where a work list order stands.
package ch.schiller.ecg.pdms.model;

public enum EWorkItemState {
    /** Ordered, waiting to be recorded. */
    ToRecord,
    /** Recorded, waiting for the recordings to be analysed on the server. */
    ToAnalyze,
    Canceled
}

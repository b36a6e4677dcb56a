// Stand-in for the maker's data model (ch.schiller.ecg.pdms.model.ERecordingSyncState): whether a recording was sent
// to the server.
package ch.schiller.ecg.pdms.model;

public enum ERecordingSyncState {
    NotSynced, Synced, SyncFailed
}

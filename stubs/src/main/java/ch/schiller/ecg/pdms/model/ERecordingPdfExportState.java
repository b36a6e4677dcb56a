// Stand-in for the maker's data model (ch.schiller.ecg.pdms.model.ERecordingPdfExportState): whether a recording was
// exported as PDF.
package ch.schiller.ecg.pdms.model;

public enum ERecordingPdfExportState {
    Exported
}

// Stand-in for the maker's file format library (ch.schiller.ecg.fileformat.spi.model.RecordingData): the data of a
// recording as written to its file.
package ch.schiller.ecg.fileformat.spi.model;

import ch.schiller.ecg.pdms.model.Recording;

public class RecordingData {

    private final Recording recording;

    public RecordingData(final Recording recording) {
        this.recording = recording;
    }

    /** The stored recording the data belongs to, with its files. */
    public Recording getRecording() {
        return recording;
    }
}

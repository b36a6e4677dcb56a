// Stand-in for the maker's file format library (ch.schiller.ecg.fileformat.spi.model.RecordingData): the data of a
// recording as written to its file.
package ch.schiller.ecg.fileformat.spi.model;

public class RecordingData {
}

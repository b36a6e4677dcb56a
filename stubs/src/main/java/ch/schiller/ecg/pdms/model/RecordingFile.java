// Stand-in for the maker's data model (ch.schiller.ecg.pdms.model.RecordingFile): a file of a recording, named as it
// is kept in the local storage.
package ch.schiller.ecg.pdms.model;

import java.io.Serializable;

public class RecordingFile implements Serializable {

    private String filename;
    private long filesize;
    private EFileFormat fileFormat;

    public String getFilename() {
        return filename;
    }

    public void setFilename(final String filename) {
        this.filename = filename;
    }

    public long getFilesize() {
        return filesize;
    }

    public void setFilesize(final long filesize) {
        this.filesize = filesize;
    }

    public EFileFormat getFileFormat() {
        return fileFormat;
    }

    public void setFileFormat(final EFileFormat fileFormat) {
        this.fileFormat = fileFormat;
    }
}

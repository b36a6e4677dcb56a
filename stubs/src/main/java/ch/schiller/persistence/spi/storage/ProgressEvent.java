// Stand-in for the maker's persistence SPI (ch.schiller.persistence.spi.storage.ProgressEvent): how far a transfer has
// come.
package ch.schiller.persistence.spi.storage;

public class ProgressEvent {

    private final long overallBytesRead;

    public ProgressEvent(final long overallBytesRead) {
        this.overallBytesRead = overallBytesRead;
    }

    /** The bytes of the current transfer read so far. */
    public long getOverallBytesRead() {
        return overallBytesRead;
    }
}

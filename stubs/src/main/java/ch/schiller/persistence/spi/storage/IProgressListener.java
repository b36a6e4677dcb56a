// Stand-in for the maker's persistence SPI (ch.schiller.persistence.spi.storage.IProgressListener): is told how far a
// transfer has come.
package ch.schiller.persistence.spi.storage;

@FunctionalInterface
public interface IProgressListener {

    void progressUpdate(ProgressEvent event);
}

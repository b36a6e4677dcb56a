// Stand-in for the maker's persistence SPI (ch.schiller.persistence.spi.exceptions.PersistenceException): a failed
// read or write of a persistence service; the cause tells why (e.g. a WebServiceException of a server).
package ch.schiller.persistence.spi.exceptions;

public class PersistenceException extends RuntimeException {

    public PersistenceException(final String message, final Throwable cause) {
        super(message, cause);
    }
}

// Stand-in for the maker's ECG processing library (ch.schiller.ecg.dataprocessor.LoggingErrorHandler): logs the
// errors of an acquisition (a pipe or listener failing) and lets the acquisition go on.
package ch.schiller.ecg.dataprocessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingErrorHandler {

    private static final Logger LOG = LoggerFactory.getLogger(LoggingErrorHandler.class);

    public void handleError(final String source, final Throwable error) {
        LOG.error("Acquisition error in {}", source, error);
    }
}

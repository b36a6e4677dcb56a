/*
 * Runs the subclass's initialize() as a Runnable, logs any Throwable it throws instead of letting
 * it escape, and then logs at debug level the class name and elapsed milliseconds, failed runs
 * included.
 */
package ch.schiller.services.embedded;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractInitializer implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractInitializer.class);
    
    @Override
    public final void run() {
        final long start = System.currentTimeMillis();
        try {
            initialize();
        } catch (final Throwable ex) {
            LOG.error("Error while initializing", ex);
        }
        final long end = System.currentTimeMillis();
        LOG.debug("INIT: {} took {} ms", getClass().getName(), end - start);
    }
    
    protected abstract void initialize() throws Exception;
}

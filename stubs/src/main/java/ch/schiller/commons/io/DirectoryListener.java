// Stand-in for the maker's commons library (ch.schiller.commons.io.DirectoryListener): tells about changes inside a
// directory, on the JDK's WatchService.
package ch.schiller.commons.io;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectoryListener {

    private static final Logger LOG = LoggerFactory.getLogger(DirectoryListener.class);

    private final Path directory;
    private final Consumer<Path> changeHandler;
    private WatchEvent.Kind<?>[] watchEvents = {StandardWatchEventKinds.ENTRY_CREATE,
        StandardWatchEventKinds.ENTRY_DELETE};
    private WatchService watchService;
    private Thread watchThread;

    /**
     * @param directory     the directory to watch
     * @param changeHandler gets the directory once at start and after each change inside it
     */
    public DirectoryListener(final Path directory, final Consumer<Path> changeHandler) {
        this.directory = directory;
        this.changeHandler = changeHandler;
    }

    public void setWatchEvents(final WatchEvent.Kind<?>[] watchEvents) {
        this.watchEvents = watchEvents.clone();
    }

    public synchronized void startListening() {
        if (this.watchThread != null) {
            return;
        }
        try {
            this.watchService = this.directory.getFileSystem().newWatchService();
            this.directory.register(this.watchService, this.watchEvents);
        } catch (final IOException ex) {
            LOG.error("Cannot watch directory {}", this.directory, ex);
            return;
        }
        final WatchService service = this.watchService;
        this.watchThread = new Thread(() -> watch(service), "directory-listener-" + this.directory.getFileName());
        this.watchThread.setDaemon(true);
        this.watchThread.start();
    }

    public synchronized void stopListening() {
        if (this.watchThread != null) {
            this.watchThread.interrupt();
            try {
                this.watchService.close();
            } catch (final IOException ex) {
                LOG.warn("Error while closing the watch service", ex);
            }
            this.watchThread = null;
        }
    }

    private void watch(final WatchService service) {
        this.changeHandler.accept(this.directory);
        try {
            while (!Thread.currentThread().isInterrupted()) {
                final WatchKey key = service.take();
                key.pollEvents();
                this.changeHandler.accept(this.directory);
                if (!key.reset()) {
                    return;
                }
            }
        } catch (final InterruptedException | ClosedWatchServiceException ex) {
            // stopped
        }
    }
}

// Stand-in for the maker's thermal printer library (ch.schiller.thermalprinter.Spooler): runs the queued print jobs
// one after the other on its own thread, each on a connection to the printer opened for it.
package ch.schiller.thermalprinter;

import ch.schiller.ecg.dataprocessor.spi.device.IDeviceConnection;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public final class Spooler {

    private final ThermalPrinterAPI printer;
    private final List<PrintJob> jobs = new CopyOnWriteArrayList<>();
    private final BlockingQueue<PrintJob> queue = new LinkedBlockingQueue<>();

    public Spooler(final IDeviceConnection connection) {
        this.printer = new ThermalPrinterAPI(connection);
        final Thread thread = new Thread(this::spool, "Spooler");
        thread.setDaemon(true);
        thread.start();
    }

    /** The queued jobs and the running one. */
    public List<PrintJob> jobsReadOnly() {
        return Collections.unmodifiableList(jobs);
    }

    public void queuePrintJob(final PrintJob job) {
        jobs.add(job);
        queue.add(job);
    }

    private void spool() {
        while (true) {
            final PrintJob job;
            try {
                job = queue.take();
            } catch (final InterruptedException ex) {
                return;
            }
            try {
                job.execute(printer);
            } finally {
                printer.disconnect();
                jobs.remove(job);
                // a job cancelled while running leaves this thread interrupted
                Thread.interrupted();
            }
        }
    }
}

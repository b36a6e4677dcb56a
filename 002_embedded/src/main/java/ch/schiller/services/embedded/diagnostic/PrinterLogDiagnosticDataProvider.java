/*
 * Reads the printer log by queueing a job on the print spooler, then blocks the calling thread
 * until the success, cancel or failure handler releases a semaphore. The text those handlers
 * gather, which is the log lines, "Cancelled" or an error with its stack trace, is written as
 * UTF-8 to printer.log. The inner job stores the log or the exception so the handlers can read it
 * after the job ends.
 */
package ch.schiller.services.embedded.diagnostic;

import ch.schiller.services.datamanager.PrinterDevice;
import ch.schiller.services.info.IDiagnosticDataProvider;
import ch.schiller.thermalprinter.PrintJob;
import ch.schiller.thermalprinter.ThermalPrinterAPI;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Printer log is retrieved by the {@link PrintLogReaderJob} and exported as an additional file.
 */
public final class PrinterLogDiagnosticDataProvider implements IDiagnosticDataProvider {

    private static final Logger LOG = LoggerFactory.getLogger(PrinterLogDiagnosticDataProvider.class);

    private static final String PRINTER_LOGFILE_NAME = "printer.log";

    @Override
    public Set<Path> exportData(Path targetDirectory) throws IOException {
        LOG.info("Write printer log to diagnotic file");
        Path logFile = targetDirectory.resolve(PRINTER_LOGFILE_NAME);
        Files.write(logFile, getPrinterLogData().getBytes(StandardCharsets.UTF_8));
        return Collections.singleton(logFile);
    }

    private String getPrinterLogData() {
        // Starts with zero permits, so acquire() blocks until one of the handlers releases.
        Semaphore waitLock = new Semaphore(0);
        StringBuilder printerLogData = new StringBuilder();

        PrintLogReaderJob logJob = new PrintLogReaderJob();
        // All handlers are set before the job is queued, so a job that ends at once still releases
        // the lock.
        logJob.setOnSucceeded(e -> {
            printerLogData.append(String.join("\n", logJob.getPrinterLog()));
            waitLock.release();
        });
        logJob.setOnCancelled(e -> {
            printerLogData.append("Cancelled");
            waitLock.release();
        });
        logJob.setOnFailed(e -> {
            printerLogData.append("Error: ").append(convertToString(logJob.getPrinterException()));
            waitLock.release();
        });
        //queue the job and wait until it is complete
        PrinterDevice.getSpooler().queuePrintJob(logJob);

        try {
            // There is no timeout. The call returns only after a handler releases or the thread is
            // interrupted.
            waitLock.acquire();
        } catch (InterruptedException ex) {
            // Restores the interrupt flag. Whatever text was gathered so far, possibly empty, is
            // still returned and written.
            Thread.currentThread().interrupt();
            LOG.error("Interrupted while waiting for printer log");
        }

        return printerLogData.toString();
    }

    private String convertToString(Throwable throwable) {
        // With no stored exception, the file holds only "Error: ".
        if (throwable == null) {
            return "";
        }
        StringWriter stringWriter = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }


    private final class PrintLogReaderJob extends PrintJob {

        private List<String> printerLog;
        private Exception exception;

        @Override
        public void print(ThermalPrinterAPI thermalPrinter) throws Exception {
            try {
                printerLog = thermalPrinter.getPrinterLog();
            } catch (Exception ex) {
                // The exception is kept before rethrowing so the failure handler can report its
                // stack trace.
                exception = ex;
                throw ex;
            }
        }

        @Override
        public boolean isVoltageCheckNeeded() {
            return false;
        }

        private List<String> getPrinterLog() {
            return printerLog;
        }

        private Throwable getPrinterException() {
            return exception;
        }
    }
}

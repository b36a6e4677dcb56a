package ch.schiller.services.embedded.diagnostic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.schiller.services.FxToolkit;
import ch.schiller.thermalprinter.simulation.SimulatedPrinter;

import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrinterLogExportTest {

    /** The printer log read from the printer is written to printer.log. */
    @Test
    void testWritesThePrinterLog(@TempDir final Path dir) throws Exception {
        FxToolkit.start();
        try (SimulatedPrinter printer = printerOnPort5000()) {
            // The log lines are written joined by "\n", with no newline at the end.
            printer.setLog(List.of("boot 1.2", "paper out"));
            final Set<Path> files = new PrinterLogDiagnosticDataProvider().exportData(dir);
            assertEquals(Set.of(dir.resolve("printer.log")), files);
            assertEquals("boot 1.2\npaper out", Files.readString(dir.resolve("printer.log")));
            // The provider sends exactly one command to the printer.
            assertEquals(List.of("LOG"), printer.getReceived());
        }
    }

    /**
     * Without a serial port PrinterDevice hard-wires TCP localhost:5000, so the printer stand-in must listen there;
     * while another build holds the port, this waits for it.
     */
    private static SimulatedPrinter printerOnPort5000() throws Exception {
        // System.nanoTime is used because it never jumps with clock changes, so the deadline
        // holds.
        final long end = System.nanoTime() + Duration.ofSeconds(60).toNanos();
        while (true) {
            try {
                return new SimulatedPrinter(5000);
            } catch (final BindException ex) {
                if (System.nanoTime() > end) {
                    throw ex;
                }
                // Waiting 200 ms between attempts gives about 300 attempts in 60 seconds.
                Thread.sleep(200);
            }
        }
    }
}

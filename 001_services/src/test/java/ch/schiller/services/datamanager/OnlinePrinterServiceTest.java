/*
 * Drives the online printing service with a live simulated ECG and SpO2 run and checks the text
 * commands a simulated thermal printer receives. Before each test the shared devices instance gets
 * a pipe factory and two print listeners: the service itself and a latch that opens on the first
 * numeric block. Then the run starts, and waiting on the latch makes sure SpO2 values exist before
 * printing begins. After each test the service is cancelled on the FX thread, both listeners are
 * removed and the run is stopped.
 */
package ch.schiller.services.datamanager;

import static ch.schiller.services.FxToolkit.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.dataprocessor.destination.ISampleDataListener;
import ch.schiller.ecg.dataprocessor.pipe.DynamicDataPipeFactory;
import ch.schiller.ecg.dataprocessor.simulation.SimulatedEcgDevice;
import ch.schiller.ecg.dataprocessor.simulation.SimulatedSpo2Device;
import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.ecg.dataprocessor.spi.EDestination;
import ch.schiller.ecg.dataprocessor.spi.device.INibpDevice;
import ch.schiller.ecg.dataprocessor.spi.device.ITreadmillDevice;
import ch.schiller.services.FxToolkit;
import ch.schiller.thermalprinter.EPaperSpeed;
import ch.schiller.thermalprinter.ETPErrorCodes;
import ch.schiller.thermalprinter.ThermalPrinterModuleException;
import ch.schiller.thermalprinter.simulation.SimulatedPrinter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.concurrent.Worker;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OnlinePrinterServiceTest {

    private final OnlinePrinterService service = new OnlinePrinterService();
    /**
     * Counted down by every numeric block; with a count of 1, only the first one matters.
     */
    private final CountDownLatch numericValue = new CountDownLatch(1);
    private final ISampleDataListener numericListener = (channel, samples) -> {
        if (channel.getDataType() == EDataType.NUMERIC) {
            numericValue.countDown();
        }
    };

    @BeforeAll
    static void startFx() {
        FxToolkit.start();
    }

    /** Starts a test run of an ECG and an SpO2 device and prints its signal as the application does. */
    @BeforeEach
    void startRun() throws Exception {
        DataDevices.getInstance().setDataPipeBuilder(new DynamicDataPipeFactory());
        DataDevices.getInstance().addPrintListener(service);
        DataDevices.getInstance().addPrintListener(numericListener);
        new DataDevices.StartDevicesTask(true, new SimulatedEcgDevice(500, ELeadConfiguration.LEADS_12),
            ELeadConfiguration.LEADS_12, (ITreadmillDevice) null, (INibpDevice) null,
            new SimulatedSpo2Device(97, 72, 20)).execute();
        // Fails the setup if no numeric block arrives within 20 seconds.
        assertTrue(numericValue.await(20, TimeUnit.SECONDS));
    }

    @AfterEach
    void stopRun() throws Exception {
        // A JavaFX Service must be driven from the FX application thread, hence cancel runs
        // through FxToolkit.
        FxToolkit.run(service::cancel);
        DataDevices.getInstance().removePrintListener(service);
        DataDevices.getInstance().removePrintListener(numericListener);
        new DataDevices.StopDevicesTask().execute();
    }

    /** J2: the printer receives the live signal of the leads and the paper speed asked for, then one page seek. */
    @Test
    void testPrintsTheLiveSignalOfTheChosenLeads() throws Exception {
        // Try-with-resources closes the printer, which frees port 5000 for the next test.
        try (SimulatedPrinter printer = printerOnPort5000()) {
            // Indices 1 and 6 of the 12-lead print channel are the leads reported below as II and
            // V1.
            final List<ISignal> leads = DataDevices.getInstance()
                .getChannelMetaData(EDestination.PRINT, EDataType.WAVEDATA).getSampleDataInfo().getSignals();
            FxToolkit.run(() -> {
                service.signalList().setAll(leads.get(1), leads.get(6));
                service.paperSpeedProperty().set(EPaperSpeed._50MM);
                // Leads and speed are set in the same FX call before start, so the service starts
                // with them.
                service.start();
            });
            // Twenty ROW lines show that printing is under way before the page seeks are
            // requested.
            await(() -> printer.getReceived().stream().filter(line -> line.startsWith("ROW")).count() >= 20);
            PrinterDevice.seekToNextPage();
            // Two seeks are requested while printing; the tail check below expects STOP and
            // VOLTAGE to come before the SEEK line.
            PrinterDevice.seekToNextPage();
            FxToolkit.run(service::cancel);
            // Waits for SEEK so the whole command sequence has arrived before the list is read.
            await(() -> printer.getReceived().contains("SEEK"));

            final List<String> lines = printer.getReceived();
            assertEquals(List.of("START", "SPEED 50", "TEXT SpO2 97 Pulse 72"), lines.subList(0, 3));
            assertTrue(lines.contains("LEADS II,V1"), lines.toString());
            // Every SCALE line has to carry the chosen 50 mm/s and 10.0 mm/mV.
            assertTrue(lines.stream().filter(line -> line.startsWith("SCALE")).allMatch(line -> line.startsWith(
                "SCALE 50 mm/s 10.0 mm/mV")), lines.toString());
            // Every ROW line has exactly three space-separated fields.
            assertTrue(lines.stream().filter(line -> line.startsWith("ROW")).allMatch(line -> line.split(" ").length == 3));
            assertEquals(List.of("STOP", "VOLTAGE", "SEEK"), lines.subList(lines.size() - 3, lines.size()));
        }
    }

    /** A printer error fails the service with it; a lost connection fails it as an unknown printer error. */
    @Test
    void testPrinterErrorsFailTheService() throws Exception {
        try (SimulatedPrinter printer = printerOnPort5000()) {
            // The printer answers ROW commands with error flag 4, and the exception the service
            // fails with must carry that same flag.
            printer.answerError("ROW", 4);
            final Throwable printerError = runUntilFailed(service::start);
            assertEquals(4, assertInstanceOf(ThermalPrinterModuleException.class, printerError).getErrorFlag());

            printer.dropConnectionOn("ROW");
            // restart runs the already failed service again; this time the printer drops the
            // connection on ROW instead of answering.
            final Throwable lostConnection = runUntilFailed(service::restart);
            assertEquals(ETPErrorCodes.UnknownError.getErrorFlag(),
                assertInstanceOf(ThermalPrinterModuleException.class, lostConnection).getErrorFlag());
            // The IOException from the lost connection is kept as the cause of the printer
            // exception.
            assertInstanceOf(IOException.class, lostConnection.getCause());
        }
    }

    /** With a serial port set in the system properties, the printer is reached there. */
    @Test
    void testPrinterDeviceUsesTheSerialPortOfTheProperties(@TempDir final Path dir) throws Exception {
        // The file starts with two OK lines; the check below expects VOLTAGE and SEEK to be added
        // after them.
        final Path port = Files.writeString(dir.resolve("ttyPRN"), "OK\nOK\n");
        // The private static singleton is reached by reflection, so that clearing it makes the
        // next call build a device that reads the port property.
        final Field instance = PrinterDevice.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The previous device is saved and restored in finally, so later tests get it back along
        // with a cleared property.
        final Object previous = instance.get(null);
        System.setProperty(PrinterDevice.PRINTER_PORT_PROPERTY, port.toString());
        try {
            instance.set(null, null);
            PrinterDevice.seekToNextPage();
            // Polls the file until both commands have been written after the OK lines.
            await(() -> Files.readString(port).equals("OK\nOK\nVOLTAGE\nSEEK\n"));
        } finally {
            System.clearProperty(PrinterDevice.PRINTER_PORT_PROPERTY);
            instance.set(null, previous);
        }
    }

    /**
     * Starts with the given method on the FX thread and polls the state on the FX thread until
     * FAILED. If the service never fails, this waits as long as await allows.
     */
    private Throwable runUntilFailed(final Runnable start) throws Exception {
        FxToolkit.run(start);
        await(() -> FxToolkit.call(() -> service.getState() == Worker.State.FAILED));
        return FxToolkit.call(service::getException);
    }

    /**
     * Without a serial port PrinterDevice hard-wires TCP localhost:5000, so the printer stand-in must listen there;
     * while another build holds the port, this waits for it.
     */
    private static SimulatedPrinter printerOnPort5000() throws Exception {
        // Retries every 200 ms while binding fails and rethrows the BindException once 60 seconds
        // have passed.
        final long end = System.nanoTime() + Duration.ofSeconds(60).toNanos();
        while (true) {
            try {
                return new SimulatedPrinter(5000);
            } catch (final BindException ex) {
                if (System.nanoTime() > end) {
                    throw ex;
                }
                Thread.sleep(200);
            }
        }
    }
}

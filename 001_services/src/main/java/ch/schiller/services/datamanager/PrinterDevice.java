/*
 * Holds a single lazily created Spooler for the thermal printer and offers static helpers that
 * queue jobs on it. The constructor picks the connection from system properties: if a port is set,
 * a serial connection for Linux or Windows is used, with a default baud rate of 921600; hardware
 * flow control defaults to true and is passed only to the Linux connection. Without a port, a TCP
 * client to localhost on port 5000 is used.
 */
package ch.schiller.services.datamanager;

import ch.schiller.commons.Strings;
import ch.schiller.commons.platform.PlatformUtils;
import ch.schiller.ecg.dataprocessor.spi.device.IDeviceConnection;
import ch.schiller.ecg.dataprocessor.spi.device.LinuxSerialConnection;
import ch.schiller.ecg.dataprocessor.spi.device.TcpClientDeviceConnection;
import ch.schiller.ecg.dataprocessor.spi.device.WindowsSerialConnection;
import ch.schiller.thermalprinter.PrintJob;
import ch.schiller.thermalprinter.Spooler;
import ch.schiller.thermalprinter.jobs.SeekToStartOfPageJob;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PrinterDevice {

    public static final String PRINTER_PORT_PROPERTY = "schiller.printer.uart";
    public static final String PRINTER_PORT_SPEED_PROPERTY = "schiller.printer.uart.speed";
    public static final String PRINTER_PORT_HWFC_PROPERTY = "schiller.printer.uart.hwfc";
    public static final int DEFAULT_BAUDRATE = 921_600;
    private static final Logger LOG = LoggerFactory.getLogger(PrinterDevice.class);
    private static volatile PrinterDevice instance;
    private final Spooler spooler;

    private PrinterDevice() {
        String port = System.getProperty(PRINTER_PORT_PROPERTY);
        IDeviceConnection connection;
        if (Strings.isNotBlank(port)) {
            // A speed property that is not a number makes parseInt throw, so the singleton is not
            // created; for flow control, any value other than "true" (case-insensitive) means
            // false.
            int baudrate = Integer.parseInt(System.getProperty(PRINTER_PORT_SPEED_PROPERTY, String.valueOf(DEFAULT_BAUDRATE)));
            boolean hwFlowControl = Boolean.parseBoolean(System.getProperty(PRINTER_PORT_HWFC_PROPERTY, Boolean.TRUE.toString()));
            if (PlatformUtils.IS_OS_LINUX) {
                connection = new LinuxSerialConnection(port, baudrate, hwFlowControl);
            } else {
                connection = new WindowsSerialConnection(port, baudrate);
            }
        } else {
            LOG.info("No COM port set, use TCP connection");
            connection = new TcpClientDeviceConnection("localhost", 5000, false);
        }
        LOG.info("Printer uses {}", connection.getConnectionName());
        spooler = new Spooler(connection);
    }

    /**
     * Double-checked locking; the volatile field ensures other threads see a fully constructed
     * instance.
     */
    public static PrinterDevice getInstance() {
        PrinterDevice result = instance;
        if (result == null) {
            synchronized (PrinterDevice.class) {
                result = instance;
                if (result == null) {
                    instance = result = new PrinterDevice();
                }
            }
        }
        return result;
    }

    /**
     * Skips queueing while a not yet done SeekToStartOfPageJob is in the spooler, so repeated
     * calls add at most one pending seek.
     */
    public static void seekToNextPage() {
        // nothing to queue if a seek job is already pending
        for (PrintJob printJob : getSpooler().jobsReadOnly()) {
            if (!printJob.isDone() && printJob instanceof SeekToStartOfPageJob) {
                return;
            }
        }
        getSpooler().queuePrintJob(new SeekToStartOfPageJob());
    }

    public static void addPrintJob(PrintJob job) {
        getSpooler().queuePrintJob(job);
    }

    /**
     * Every static helper goes through here, so the first call creates the device and opens its
     * connection.
     */
    public static Spooler getSpooler() {
        return getInstance().spooler;
    }
}

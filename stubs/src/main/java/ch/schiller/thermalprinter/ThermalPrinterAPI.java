// Stand-in for the maker's thermal printer library (ch.schiller.thermalprinter.ThermalPrinterAPI): the commands of
// the printer module, sent over the device connection as text lines; the printer answers each line with
// "OK [data]" or "ERR <error flag> <text>".
package ch.schiller.thermalprinter;

import ch.schiller.ecg.dataprocessor.spi.device.IDeviceConnection;
import ch.schiller.thermalprinter.bitmap.EcgBitmapStreamer;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ThermalPrinterAPI {

    private static final Logger LOG = LoggerFactory.getLogger(ThermalPrinterAPI.class);

    /** 8 dots per millimetre, 104 mm across, pages of 297 mm. */
    private static final PrintGeometry GEOMETRY = new PrintGeometry(8, 832, 297 * 8);

    private final IDeviceConnection connection;
    private BufferedReader reader;
    private EcgBitmapStreamer streamer;

    ThermalPrinterAPI(final IDeviceConnection connection) {
        this.connection = connection;
    }

    public PrintGeometry getPrintGeometry() {
        return GEOMETRY;
    }

    public void setPrinterSpeed(final EPaperSpeed speed) {
        command("SPEED " + speed.getMillimetersPerSecond());
    }

    /** Starts a printout; the returned streamer prints the samples handed to it until stopPrinting. */
    public EcgBitmapStreamer startPrinting() {
        command("START");
        final EcgBitmapStreamer newStreamer = new EcgBitmapStreamer(this, GEOMETRY);
        newStreamer.start();
        streamer = newStreamer;
        return newStreamer;
    }

    /** Ends the printout; after an error a failing stop command is only logged. */
    public void stopPrinting(final boolean becauseOfError) {
        if (streamer != null) {
            streamer.stop();
            streamer = null;
        }
        try {
            command("STOP");
        } catch (final ThermalPrinterException ex) {
            if (!becauseOfError) {
                throw ex;
            }
            LOG.warn("Could not stop the printer after an error", ex);
        }
    }

    /** The printer module's own log, one entry a line. */
    public synchronized List<String> getPrinterLog() throws IOException {
        final int count = Integer.parseInt(send("LOG"));
        final List<String> lines = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            lines.add(readLine());
        }
        return lines;
    }

    public void seekToStartOfPage() {
        command("SEEK");
    }

    void checkVoltage() {
        command("VOLTAGE");
    }

    void disconnect() {
        connection.close();
    }

    /**
     * Sends one command line and returns the data of the OK answer; an ERR answer throws a
     * ThermalPrinterModuleException, a broken connection an IOException (the next command connects again).
     */
    public synchronized String send(final String line) throws IOException {
        try {
            if (!connection.isOpen()) {
                connection.open();
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            }
            final OutputStream output = connection.getOutputStream();
            output.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            output.flush();
            final String answer = readLine();
            if (answer.startsWith("ERR ")) {
                final String[] parts = answer.split(" ", 3);
                throw new ThermalPrinterModuleException(Integer.parseInt(parts[1]),
                    parts.length > 2 ? parts[2] : "Printer error", null);
            }
            if (!answer.startsWith("OK")) {
                throw new IOException("Unexpected printer answer: " + answer);
            }
            return answer.substring(2).trim();
        } catch (final IOException ex) {
            connection.close();
            throw ex;
        }
    }

    private String readLine() throws IOException {
        final String line = reader.readLine();
        if (line == null) {
            throw new EOFException("Printer " + connection.getConnectionName() + " closed the connection");
        }
        return line;
    }

    private String command(final String line) {
        try {
            return send(line);
        } catch (final IOException ex) {
            throw new ThermalPrinterException("Printer " + connection.getConnectionName() + " not reachable", ex);
        }
    }
}

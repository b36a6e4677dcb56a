// Stand-in for the maker's thermal printer library (ch.schiller.thermalprinter.bitmap.EcgBitmapStreamer): turns the
// samples of a running printout into dot rows on its own thread and sends them to the printer: at each page start a
// header ("TEXT ...", "LEADS ...", "SCALE ..."), then one "ROW y1 y2 ..." line per dot row with the dot position of
// each printed signal across the paper, and "TEXT ..." lines for numeric values.
package ch.schiller.thermalprinter.bitmap;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.thermalprinter.EPaperSpeed;
import ch.schiller.thermalprinter.PrintGeometry;
import ch.schiller.thermalprinter.ThermalPrinterAPI;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public final class EcgBitmapStreamer {

    private interface PrinterOutput {
        void print() throws IOException;
    }

    private final ThermalPrinterAPI printer;
    private final PrintGeometry geometry;
    private final BlockingQueue<PrinterOutput> queue = new LinkedBlockingQueue<>();
    private final AtomicLong printedRows = new AtomicLong();
    private volatile Consumer<Throwable> onError = error -> { };
    private volatile DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
    private volatile @Nullable String deviceInfoText;
    private volatile @Nullable String patientInfoText;
    private volatile @Nullable String patientId;
    private volatile @Nullable String patientName;
    private volatile @Nullable String technicianInfo;
    private volatile @Nullable String companyAddress;
    private volatile int lineWidth = 1;
    private volatile int lineHeight = 1;
    private volatile EPaperSpeed paperSpeed = EPaperSpeed._25MM;
    private volatile double mmPerMillivolt = 10;
    private volatile @Nullable SignalMetaData2D metaData;
    private volatile List<ISignal> signals = List.of();
    private volatile boolean running;
    private Thread worker;
    // used by the worker thread only
    private long pageRow;
    private double rowFraction;

    public EcgBitmapStreamer(final ThermalPrinterAPI printer, final PrintGeometry geometry) {
        this.printer = printer;
        this.geometry = geometry;
    }

    public void setOnError(final Consumer<Throwable> onError) {
        this.onError = onError;
    }

    public void setDateTimeFormatter(final DateTimeFormatter dateTimeFormatter) {
        this.dateTimeFormatter = dateTimeFormatter;
    }

    public void setDeviceInfoText(final String deviceModel, final String serialNumber, @Nullable final String version) {
        this.deviceInfoText = join(" ", deviceModel, serialNumber, version);
    }

    public void setPatientInfoText(final String patientInfoText) {
        this.patientInfoText = patientInfoText;
    }

    public void setPatientId(final String patientId) {
        this.patientId = patientId;
    }

    public void setPatientName(final String patientName) {
        this.patientName = patientName;
    }

    public void setTechnicianInfo(final String technicianInfo) {
        this.technicianInfo = technicianInfo;
    }

    public void setCompanyAddress(final String companyAddress) {
        this.companyAddress = companyAddress;
    }

    /** Rows each curve point covers along the paper. */
    public void setLineWidth(final int lineWidth) {
        this.lineWidth = lineWidth;
    }

    /** Dots each curve point covers across the paper. */
    public void setLineHeight(final int lineHeight) {
        this.lineHeight = lineHeight;
    }

    public void setPaperSpeed(final EPaperSpeed paperSpeed) {
        this.paperSpeed = paperSpeed;
    }

    public void setMmPerMillivolt(final double mmPerMillivolt) {
        this.mmPerMillivolt = mmPerMillivolt;
    }

    /** The format of the wave samples to come and the signals of it to print, in print order. */
    public void setMetaData(final SignalMetaData2D metaData, final List<ISignal> signals) {
        this.metaData = metaData;
        this.signals = List.copyOf(signals);
    }

    /** Full pages printed since the last reset. */
    public int getPagesPrintedCount() {
        return (int) (printedRows.get() / geometry.getPageLengthRows());
    }

    public void resetPagesPrintedCount() {
        printedRows.set(0);
    }

    public void addWaveData(final ISampleList2D samples) {
        queue.add(() -> printWave(samples));
    }

    public void addNumericData(final ChannelMetaData channel, final ISampleList2D samples) {
        queue.add(() -> printNumeric(channel, samples));
    }

    public synchronized void start() {
        running = true;
        worker = new Thread(this::stream, "EcgBitmapStreamer");
        worker.setDaemon(true);
        worker.start();
    }

    /** Stops streaming; what is not printed yet is dropped. */
    public synchronized void stop() {
        running = false;
        worker.interrupt();
        try {
            worker.join(TimeUnit.SECONDS.toMillis(5));
        } catch (final InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    private void stream() {
        try {
            while (running) {
                final PrinterOutput output = queue.poll(100, TimeUnit.MILLISECONDS);
                if (output != null) {
                    output.print();
                }
            }
        } catch (final InterruptedException ex) {
            // stopped
        } catch (final IOException | RuntimeException ex) {
            if (running) {
                onError.accept(ex);
            }
        }
    }

    private void printWave(final ISampleList2D samples) throws IOException {
        final SignalMetaData2D format = metaData;
        if (format == null) {
            return;
        }
        final List<ISignal> printed = signals;
        final int[] columns = printed.stream().mapToInt(format.getSignals()::indexOf).toArray();
        final double rowsPerSample = (double) paperSpeed.getMillimetersPerSecond() * geometry.getDotsPerMillimeter()
            / format.getSampleRate();
        for (int sample = 0; sample < samples.getSampleCount(); sample++) {
            rowFraction += rowsPerSample;
            while (rowFraction >= 1) {
                rowFraction -= 1;
                printRow(samples, sample, columns, printed);
            }
        }
    }

    private void printRow(final ISampleList2D samples, final int sample, final int[] columns,
                          final List<ISignal> printed) throws IOException {
        if (pageRow % geometry.getPageLengthRows() == 0) {
            printHeader(printed);
        }
        final int band = geometry.getWidthDots() / (columns.length + 1);
        final StringBuilder row = new StringBuilder("ROW");
        for (int i = 0; i < columns.length; i++) {
            final int value = columns[i] >= 0 && columns[i] < samples.getSignalCount()
                ? samples.getValue(sample, columns[i]) : 0;
            final long dot = band * (i + 1) + Math.round(value * mmPerMillivolt * geometry.getDotsPerMillimeter() / 1000);
            row.append(' ').append(Math.max(0, Math.min(geometry.getWidthDots() - 1, dot)));
        }
        printer.send(row.toString());
        pageRow++;
        printedRows.incrementAndGet();
    }

    private void printHeader(final List<ISignal> printed) throws IOException {
        printer.send("TEXT " + join(" | ", deviceInfoText, patientName, patientId, patientInfoText, technicianInfo,
            companyAddress, dateTimeFormatter.format(LocalDateTime.now())));
        printer.send("LEADS " + printed.stream().map(ISignal::getName).collect(Collectors.joining(",")));
        printer.send("SCALE " + paperSpeed.getMillimetersPerSecond() + " mm/s " + mmPerMillivolt + " mm/mV line "
            + lineWidth + "x" + lineHeight);
    }

    private void printNumeric(final ChannelMetaData channel, final ISampleList2D samples) throws IOException {
        if (samples.getSampleCount() == 0) {
            return;
        }
        final List<ISignal> names = channel.getSampleDataInfo().getSignals();
        final int last = samples.getSampleCount() - 1;
        printer.send("TEXT " + IntStream.range(0, Math.min(names.size(), samples.getSignalCount()))
            .mapToObj(i -> names.get(i).getName() + " " + samples.getValue(last, i)).collect(Collectors.joining(" ")));
    }

    private static String join(final String separator, final String... texts) {
        return Stream.of(texts).filter(Objects::nonNull).filter(text -> !text.isBlank())
            .map(text -> text.replaceAll("\\s*\\R\\s*", " ")).collect(Collectors.joining(separator));
    }
}

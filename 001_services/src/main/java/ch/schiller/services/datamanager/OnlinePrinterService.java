/*
 * Streams live ECG sample data to the thermal printer for as long as a print job runs. Each start
 * of this JavaFX Service creates an OnlinePrinterJob and hands it to the printer spooler instead
 * of an executor. The spooler calls print, which opens a bitmap streamer, copies the current
 * property values into it, wires up a streaming destination and then blocks until the streamer
 * reports an error or the thread is interrupted. While it blocks, sampleDataAdded forwards
 * incoming samples to that destination, and the property listeners push every change straight into
 * the active streamer.
 */
package ch.schiller.services.datamanager;

import ch.schiller.commons.I18N;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.deviceinfo.IDeviceInfo;
import ch.schiller.deviceinfo.ISerialNumber;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.dataprocessor.destination.ISampleDataListener;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.ecg.dataprocessor.spi.EDestination;
import ch.schiller.thermalprinter.ELineWidth;
import ch.schiller.thermalprinter.EPaperSpeed;
import ch.schiller.thermalprinter.ETPErrorCodes;
import ch.schiller.thermalprinter.PrintGeometry;
import ch.schiller.thermalprinter.PrintJob;
import ch.schiller.thermalprinter.ThermalPrinterAPI;
import ch.schiller.thermalprinter.ThermalPrinterException;
import ch.schiller.thermalprinter.ThermalPrinterModuleException;
import ch.schiller.thermalprinter.bitmap.EcgBitmapStreamer;
import ch.schiller.thermalprinter.streaming.PrintStreamingDestination;

import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javafx.beans.InvalidationListener;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prints signals that are received from the spi layer.
 */
public final class OnlinePrinterService extends Service<Void> implements ISampleDataListener {

    private static final Logger LOG = LoggerFactory.getLogger(OnlinePrinterService.class);

    /**
     * Set only while a job is streaming; while it is null, sampleDataAdded forwards no data to the
     * printer.
     */
    private final AtomicReference<PrintStreamingDestination> destination = new AtomicReference<>();

    private final ObjectProperty<EPaperSpeed> paperSpeed = new SimpleObjectProperty<>(EPaperSpeed._25MM);
    private final DoubleProperty amplitudeResolution = new SimpleDoubleProperty(10);
    private final ObjectProperty<ELineWidth> lineWidthProperty = new SimpleObjectProperty<>(ELineWidth.THIN);
    private final ObservableList<ISignal> signalList = FXCollections.observableArrayList();
    private final StringProperty patientInfo = new SimpleStringProperty();
    private final StringProperty patientName = new SimpleStringProperty();
    private final StringProperty patientId = new SimpleStringProperty();
    private final StringProperty technicianInfo = new SimpleStringProperty();
    private final StringProperty companyAddress = new SimpleStringProperty();
    private final ObjectProperty<DateTimeFormatter> dateTimeFormatter =
            new SimpleObjectProperty<>(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
    /**
     * Assigned in startStreaming before any streamer is published, so the update methods, which
     * use it only when a streamer is active, find it set.
     */
    private ThermalPrinterAPI thermalPrinter;
    /**
     * Page count of the most recently stopped job, reported by getPrintedPageCount when no
     * streamer is active; reset to 0 at each job start.
     */
    private final AtomicInteger lastPrintedPagesCount = new AtomicInteger();


    /**
     * Latest samples per numeric channel, kept whether or not a job runs, so that a new job starts
     * with the current numeric values instead of waiting for the next update.
     */
    private final Map<ChannelMetaData, ISampleList2D> cachedNumericValues = new ConcurrentHashMap<>();
    /**
     * Written by the print thread and read by whichever thread delivers samples, hence volatile.
     */
    private volatile boolean running;
    @Nullable
    private final AtomicReference<EcgBitmapStreamer> activeBitmapStreamer = new AtomicReference<>();

    public OnlinePrinterService() {

        // Every listener acts only on an active streamer; changes made while no job runs are just
        // stored and applied later in startStreaming.
        dateTimeFormatter
                .addListener(e -> withStreamer(s -> s.setDateTimeFormatter(dateTimeFormatter.get())));
        patientInfo
                .addListener(e -> withStreamer(s -> s.setPatientInfoText(patientInfo.get())));
        patientId
                .addListener(e -> withStreamer(s -> s.setPatientId(patientId.get())));
        patientName
                .addListener(e -> withStreamer(s -> s.setPatientName(patientName.get())));
        technicianInfo
                .addListener(e -> withStreamer(s -> s.setTechnicianInfo(technicianInfo.get())));
        companyAddress
                .addListener(e -> withStreamer(s -> s.setCompanyAddress(companyAddress.get())));
        lineWidthProperty
                .addListener(e -> updateLineWidth());
        // Paper speed changes the streamer's speed and the printer's, and the line width in x
        // depends on paper speed, so both are recomputed.
        paperSpeed.addListener(e -> {
            updateStreamerPaperSpeed();
            updateLineWidth();
        });
        amplitudeResolution
                .addListener(e -> updateStreamerAmplitudeResolution());
        // The cast picks the InvalidationListener overload; a bare lambda would be ambiguous with
        // ListChangeListener.
        signalList
                .addListener((InvalidationListener)e -> updateSignalList());
    }

    @Override
    protected Task<Void> createTask() {
        return new OnlinePrinterJob();
    }

    /**
     * Cast holds because createTask only returns OnlinePrinterJob, which extends PrintJob; the job
     * then runs when the spooler gets to it.
     */
    @Override
    protected void executeTask(Task<Void> task) {
        PrinterDevice.addPrintJob((PrintJob)task);
    }

    private void withStreamer(Consumer<EcgBitmapStreamer> consumer) {
        EcgBitmapStreamer streamer = activeBitmapStreamer.get();
        if (streamer != null) {
            consumer.accept(streamer);
        }
    }

    /**
     * The horizontal line width depends on print geometry and paper speed, while the line height
     * depends on geometry alone.
     */
    private void updateLineWidth() {
        EcgBitmapStreamer streamer = activeBitmapStreamer.get();
        if (streamer != null) {
            ELineWidth lineWidth = lineWidthProperty.get();
            PrintGeometry printGeometry = thermalPrinter.getPrintGeometry();
            int lineWidthX = lineWidth.getLineWidth(printGeometry, paperSpeed.get());
            streamer.setLineWidth(lineWidthX);
            int lineHeight = lineWidth.getLineHeight(printGeometry);
            streamer.setLineHeight(lineHeight);
        }
    }

    private void updateStreamerPaperSpeed() {
        EcgBitmapStreamer streamer = activeBitmapStreamer.get();
        if (streamer != null) {
            streamer.setPaperSpeed(paperSpeed.get());
            thermalPrinter.setPrinterSpeed(paperSpeed.get());
        }
    }

    private void updateStreamerAmplitudeResolution() {
        EcgBitmapStreamer streamer = activeBitmapStreamer.get();
        if (streamer != null) {
            streamer.setMmPerMillivolt(amplitudeResolution.doubleValue());
        }
    }

    /**
     * Combines the sample data info of the PRINT wave data channel with the signals currently
     * selected in signalList.
     */
    private void updateSignalList() {
        EcgBitmapStreamer streamer = activeBitmapStreamer.get();
        if (streamer != null) {
            streamer.setMetaData(DataDevices.getInstance()
                    .getChannelMetaData(EDestination.PRINT, EDataType.WAVEDATA)
                    .getSampleDataInfo(), signalList);
        }
    }

    /**
     * Samples reach the printer only while a job is running and a destination exists; numeric
     * samples are cached in any case, so a numeric update during a job is both stored and cached.
     */
    @Override
    public void sampleDataAdded(ChannelMetaData channel, final ISampleList2D samples) {
        PrintStreamingDestination dest = destination.get();
        if (running && dest != null) {
            dest.storeData(channel, samples);
        }
        if (channel.getDataType() == EDataType.NUMERIC) {
            cachedNumericValues.put(channel, samples);
        }
    }

    public ObjectProperty<DateTimeFormatter> dateTimeFormatterProperty() {
        return dateTimeFormatter;
    }

    public StringProperty patientInfoProperty() {
        return patientInfo;
    }

    public StringProperty patientNameProperty() {
        return patientName;
    }

    public StringProperty patientIdProperty() {
        return patientId;
    }

    public StringProperty technicianInfoProperty() {
        return technicianInfo;
    }

    public StringProperty companyAddressProperty() {
        return companyAddress;
    }

    public ObjectProperty<EPaperSpeed> paperSpeedProperty() {
        return paperSpeed;
    }

    public DoubleProperty amplitudeResolutionProperty() {
        return amplitudeResolution;
    }

    public ObjectProperty<ELineWidth> lineWidthProperty() {
        return lineWidthProperty;
    }

    public ObservableList<ISignal> signalList() {
        return signalList;
    }

    /**
     * Live count from the streamer during a job, otherwise the count saved by stopStreaming.
     */
    public int getPrintedPageCount() {
        EcgBitmapStreamer streamer = activeBitmapStreamer.get();
        return streamer != null ? streamer.getPagesPrintedCount() : lastPrintedPagesCount.get();
    }

    private final class OnlinePrinterJob extends PrintJob {
        /**
         * Starts with zero permits, so print blocks on acquire until handleException releases one
         * or the thread is interrupted when the job is cancelled.
         */
        private final Semaphore waitObject = new Semaphore(0);
        /**
         * Written by the error callback before it releases the semaphore, so print, which reads it
         * after acquire returns, sees the stored value.
         */
        private Throwable exception;

        public OnlinePrinterJob() {
            super(false);
            updateTitle(I18N.translate(OnlinePrinterJob.class, "OnlinePrinterJob.Title.Text"));
        }

        @Override
        public void print(final ThermalPrinterAPI thermalPrinter) {
            startStreaming(thermalPrinter);
            try {
                // Set only after startStreaming has finished, so samples arriving during setup are
                // not forwarded to the new destination.
                running = true;
                waitObject.acquire();
            }
            catch (InterruptedException ex) {
                LOG.info("Online printer interrupted");
                Thread.currentThread().interrupt();
            }
            // Cleared before stopping so no further samples reach the destination; on an error the
            // printer is stopped with the error flag and the cause is rethrown.
            running = false;
            if (exception != null) {
                stopStreaming(thermalPrinter, true);
                throw wrapException(exception);
            }
            stopStreaming(thermalPrinter, false);
        }

        @Override
        protected boolean isCancellable() {
            return true;
        }

        /**
         * A ThermalPrinterException is rethrown as is; any other throwable is wrapped with the
         * UnknownError flag.
         */
        private ThermalPrinterException wrapException(Throwable exception) {
            if (exception instanceof ThermalPrinterException) {
                return (ThermalPrinterException)exception;
            }
            return new ThermalPrinterModuleException(ETPErrorCodes.UnknownError.getErrorFlag(),
                    "Thermal printer error", exception);
        }

        /**
         * Order matters: the streamer is published before the update calls because they read it
         * from activeBitmapStreamer, the destination is created once the streamer is configured,
         * cached numeric values are replayed into it, and the page counter is reset last.
         */
        private void startStreaming(ThermalPrinterAPI printer) {
            LOG.info("Start streaming ECG data to printer");
            lastPrintedPagesCount.set(0);
            thermalPrinter = printer;
            EcgBitmapStreamer streamer = printer.startPrinting();
            activeBitmapStreamer.set(streamer);
            streamer.setLineWidth(2);
            streamer.setDeviceInfoText(getDeviceModelInfo(), getSerialNumber(),
                    getDeviceVersion());
            streamer.setOnError(this::handleException);
            streamer.setDateTimeFormatter(dateTimeFormatter.get());
            streamer.setPatientInfoText(patientInfo.get());
            streamer.setPatientId(patientId.get());
            streamer.setPatientName(patientName.get());
            streamer.setTechnicianInfo(technicianInfo.get());
            streamer.setCompanyAddress(companyAddress.get());
            updateSignalList();
            updateStreamerAmplitudeResolution();
            updateStreamerPaperSpeed();
            updateLineWidth();
            PrintStreamingDestination printerDestination = new PrintStreamingDestination(activeBitmapStreamer.get());
            destination.set(printerDestination);
            cachedNumericValues.entrySet().forEach(entry -> printerDestination.storeData(entry.getKey(), entry.getValue()));
            activeBitmapStreamer.get().resetPagesPrintedCount();
        }

        private void stopStreaming(final ThermalPrinterAPI printer, boolean becauseOfError) {
            // Clears any pending interrupt so the stop calls run without it, and restores the flag
            // afterwards so callers still see the interruption.
            boolean interrupted = Thread.interrupted();
            try {
                // The page count is saved before the streamer reference is cleared, so
                // getPrintedPageCount still answers after the job ends.
                lastPrintedPagesCount.set(
                        activeBitmapStreamer.get() == null ? 0 : activeBitmapStreamer.get().getPagesPrintedCount());
                destination.set(null);
                activeBitmapStreamer.set(null);
                printer.stopPrinting(becauseOfError);
            } finally {
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        /**
         * Registered as the streamer's error callback; storing the cause and releasing the
         * semaphore wakes print, which then stops with the error flag.
         */
        private void handleException(Throwable exception) {
            LOG.error("Stop printing because of TPM error", exception);
            this.exception = exception;
            waitObject.release();
        }

        /**
         * Falls back to translated placeholder text when no IDeviceInfo service is registered, as
         * does getSerialNumber.
         */
        private String getDeviceModelInfo() {
            Optional<IDeviceInfo> deviceInfo = ServiceLookup.lookupOptional(IDeviceInfo.class);
            return deviceInfo.map(IDeviceInfo::getDeviceModel)
                    .orElse(I18N.translate(OnlinePrinterJob.class, "OnlinePrinterJob.NoDeviceInfo.Text"));
        }

        private String getSerialNumber() {
            Optional<IDeviceInfo> deviceInfo = ServiceLookup.lookupOptional(IDeviceInfo.class);
            return deviceInfo.map(IDeviceInfo::getSerialNumber)
                    .map(ISerialNumber::getAsString)
                    .orElse(I18N.translate(OnlinePrinterJob.class, "OnlinePrinterJob.SerialNumberNotAvailable.Text"));
        }

        /**
         * Unlike the other two device getters, this one yields null when no device info service is
         * found.
         */
        private String getDeviceVersion() {
            return ServiceLookup.lookupOptional(IDeviceInfo.class)
                    .map(info -> info.getVersion().getVersionName())
                    .orElse(null);
        }
    }
}

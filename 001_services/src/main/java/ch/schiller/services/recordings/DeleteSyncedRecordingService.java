/*
 * Listens for recording-transmitted and PDF-exported messages and, when delete-after-export is on,
 * queues deletion of the recording. The four properties are exposed for binding to settings and
 * are read on each message. messageReceived waits for every enabled output: with
 * transmit-after-save on, the recording must be Synced, and with PDF-after-save on, it must be
 * Exported. As a result, the last export to finish triggers the deletion, which runs through the
 * scheduler's sequential task queue and also removes an emptied patient.
 */
package ch.schiller.services.recordings;

import ch.schiller.ecg.pdms.model.ERecordingPdfExportState;
import ch.schiller.ecg.pdms.model.ERecordingSyncState;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.services.TaskScheduler;
import ch.schiller.services.messaging.EMessageType;
import ch.schiller.services.messaging.IMessageListener;
import ch.schiller.services.messaging.Message;
import ch.schiller.services.spi.net.EEmrIntegration;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

public class DeleteSyncedRecordingService implements IMessageListener<Recording> {
    private final ObjectProperty<EEmrIntegration> emrIntegration = new SimpleObjectProperty<>(EEmrIntegration.None);
    private final BooleanProperty deleteAfterExport = new SimpleBooleanProperty(false);
    private final BooleanProperty transmitAfterSave = new SimpleBooleanProperty(false);
    private final BooleanProperty pdfAfterSave = new SimpleBooleanProperty(false);

    public ObjectProperty<EEmrIntegration> emrIntegrationProperty() {
        return emrIntegration;
    }

    public BooleanProperty deleteAfterExportProperty() {
        return deleteAfterExport;
    }

    public BooleanProperty transmitAfterSaveProperty() {
        return transmitAfterSave;
    }

    public BooleanProperty pdfAfterSaveProperty() {
        return pdfAfterSave;
    }

    @Override
    public boolean acceptMessage(final Message<Recording> message) {
        // Because messages are filtered here, messageReceived only sees these two message types,
        // and only while the option is on.
        return (message.getType() == EMessageType.RecordingTransmitted || message.getType() == EMessageType.RecordingPdfExported) &&
                deleteAfterExport.get();
    }

    @Override
    public void messageReceived(final Message<Recording> message) {
        final Recording recording = message.getPayload();
        if (transmitAfterSave.get()) {
            if (recording.getSynced() != ERecordingSyncState.Synced) {
                // Recording not synced, abort
                return;
            }
        }
        if (pdfAfterSave.get()) {
            if (recording.getPdfExported() != ERecordingPdfExportState.Exported) {
                // Recording not exported as PDF, abort
                return;
            }
        }

        final EEmrIntegration currentEmrSetting = emrIntegration.get();
        // check on sema-server only if the Schiller server is configured and the recording was transmitted
        final boolean checkOnSemaServer = currentEmrSetting == EEmrIntegration.SchillerServer && message.getType() == EMessageType.RecordingTransmitted;
        // With no EMR integration, only a PDF export triggers deletion, and a transmitted message
        // does nothing. For example, SchillerServer plus RecordingTransmitted queues a task that
        // first confirms the recording exists on the server.
        if (currentEmrSetting != EEmrIntegration.None || message.getType() == EMessageType.RecordingPdfExported) {
            TaskScheduler.getInstance().submitSequentialTask(new DeleteRecordingTask(message.getPayload(), true, checkOnSemaServer));
        }
    }
}

/*
 * On each start, builds a background task that looks up the IDeviceInfoCollector, collects a
 * DeviceInfoDTO and posts it through a new EndTestServerAPI on the configured base URI. Before
 * each step the task shows a translated status message. Failures are only logged and shown as a
 * message. The task returns null in every case, so the service completes normally even when the
 * upload fails, and callers must read the message to tell the outcome.
 */
package ch.schiller.services.info;

import ch.schiller.commons.I18N;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.services.endtest.EndTestServerAPI;
import ch.schiller.services.endtest.EndTestServiceException;

import java.net.URI;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The service that allows to collect device information via the {@link ch.schiller.services.info.IDeviceInfoCollector} and uploads that information to the SEMA server.
 */
public class UploadDeviceInfoService extends Service<Void> {

    /**
     * Null until set, and read only when a task is created.
     */
    private final ObjectProperty<URI> serverBaseUriProperty = new SimpleObjectProperty<>();

    public ObjectProperty<URI> serverBaseUriProperty() {
        return this.serverBaseUriProperty;
    }

    public void setServerBaseUri(URI serverBaseUri) {
        this.serverBaseUriProperty.set(serverBaseUri);
    }

    public URI getServerBaseUri() {
        return this.serverBaseUriProperty.get();
    }

    @Override
    protected Task<Void> createTask() {
        // The URI is copied at task creation, so a change takes effect on the next run.
        return new UploadDeviceInfoTask(this.serverBaseUriProperty.get());
    }

    private static final class UploadDeviceInfoTask extends Task<Void> {

        private static final Logger LOG = LoggerFactory.getLogger(UploadDeviceInfoTask.class);

        private final URI serverBaseUri;

        public UploadDeviceInfoTask(URI serverBaseUri) {
            this.serverBaseUri = serverBaseUri;
        }

        @Override
        protected Void call() throws Exception {
            try {
                updateMessage(I18N.translate(UploadDeviceInfoTask.class, "uploadDeviceInfo.CollectingDeviceInfo.Text"));
                // The collector is looked up on every run rather than cached.
                IDeviceInfoCollector infoCollector = ServiceLookup.lookup(IDeviceInfoCollector.class);
                DeviceInfoDTO deviceInfo = infoCollector.collectInfo();

                updateMessage(I18N.translate(UploadDeviceInfoTask.class, "uploadDeviceInfo.UploadInfo.Text"));
                // A new API object, and with it a new connection, is created per run.
                EndTestServerAPI serverInterface = new EndTestServerAPI(this.serverBaseUri);
                serverInterface.uploadDeviceInfo(deviceInfo);
                updateMessage(I18N.translate(UploadDeviceInfoTask.class, "uploadDeviceInfo.UploadInfoSuccess.Text"));

            } catch (EndTestServiceException ex) {
                LOG.error("Error uploading device info", ex);
                updateMessage(I18N.translate(UploadDeviceInfoTask.class, "uploadDeviceInfo.CommunicationError.Text", ex.getMessage()));
            } catch (Exception ex) {
                LOG.error("Unexpected exception while uploading device info", ex);
                updateMessage(I18N.translate(UploadDeviceInfoTask.class, "uploadDeviceInfo.Error.Text", ex.getMessage()));
            }
            return null;
        }
    }
}

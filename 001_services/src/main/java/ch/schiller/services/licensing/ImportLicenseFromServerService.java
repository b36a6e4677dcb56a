/*
 * Fetches this device's license key from a server in the background and stores it through the
 * registered license service. The server URI and device info are set as properties and copied into
 * a new task on each start. The task reports every outcome only through its message, whether a key
 * was installed, none was found or an error occurred, because call catches all exceptions and
 * always returns normally.
 */
package ch.schiller.services.licensing;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.I18N;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.deviceinfo.IDeviceInfo;
import ch.schiller.license.model.EOption;
import ch.schiller.persistence.spi.ILicenseService;
import ch.schiller.services.endtest.EndTestServerAPI;
import ch.schiller.services.endtest.EndTestServiceException;

import java.net.URI;
import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ImportLicenseFromServerService extends Service<Void> {

    private final ObjectProperty<URI> serverBaseUriProperty = new SimpleObjectProperty<>();
    private final ObjectProperty<IDeviceInfo> deviceInfoProperty = new SimpleObjectProperty<>();

    public ObjectProperty<URI> serverBaseUriProperty() {
        return serverBaseUriProperty;
    }

    public void setServerBaseUri(URI serverBaseUri) {
        this.serverBaseUriProperty.set(serverBaseUri);
    }

    public URI getServerBaseUri() {
        return serverBaseUriProperty.get();
    }

    public ObjectProperty<IDeviceInfo> deviceInfoProperty() {
        return deviceInfoProperty;
    }

    public void setDeviceInfo(IDeviceInfo deviceInfo) {
        this.deviceInfoProperty.set(deviceInfo);
    }

    public IDeviceInfo getDeviceInfo() {
        return deviceInfoProperty.get();
    }

    @Override
    protected Task<Void> createTask() {
        // Copies the current values, so a property changed while a run is underway affects only
        // the next run.
        return new ImportLicenseFromServerTask(serverBaseUriProperty.get(), deviceInfoProperty.get());
    }

    private static final class ImportLicenseFromServerTask extends Task<Void> {

        private static final Logger LOG = LoggerFactory.getLogger(ImportLicenseFromServerTask.class);

        private final URI serverBaseUri;
        private final IDeviceInfo deviceInfo;

        public ImportLicenseFromServerTask(URI serverBaseUri, IDeviceInfo deviceInfo) {
            // Neither value is checked here; a null device info causes an exception inside call,
            // which the generic handler reports.
            this.serverBaseUri = serverBaseUri;
            this.deviceInfo = deviceInfo;
        }

        @Override
        protected Void call() throws Exception {
            updateMessage(I18N.translate(ImportLicenseFromServerTask.class, "importLicenseFromServer.FetchKey.Text"));
            try {
                final EndTestServerAPI serverInterface = new EndTestServerAPI(this.serverBaseUri);
                // The key is requested by the device's serial number and application id.
                final Optional<String> licenseKey = serverInterface.getLicenseKey(deviceInfo.getSerialNumber(), deviceInfo.getApplicationId());

                final ILicenseService service = ServiceLookup.lookup(ILicenseService.class);

                // An absent key and an empty key are treated alike.
                if (licenseKey.isPresent() && !licenseKey.get().isEmpty()) {
                    service.setLicenseKey(licenseKey.get());
                    updateMessage(I18N.translate(ImportLicenseFromServerTask.class, "importLicenseFromServer.LicenseKeyImport.Text", getLicenseInfo(service)));
                } else {
                    // reset if no license key is found
                    service.setLicenseKey(null);
                    updateMessage(I18N.translate(ImportLicenseFromServerTask.class, "importLicenseFromServer.NoLicenseKeyFound.Text"));
                }
            } catch (EndTestServiceException ex) {
                LOG.error("Error fetching license key", ex);
                updateMessage(I18N.translate(ImportLicenseFromServerTask.class, "importLicenseFromServer.CommunicationError.Text", ex.getMessage()));
            } catch (Exception ex) {
                LOG.error("Unexpected exception while fetching license key", ex);
                updateMessage(I18N.translate(ImportLicenseFromServerTask.class, "importLicenseFromServer.Error.Text", ex.getMessage()));
            }

            return null;
        }

        private String getLicenseInfo(ILicenseService licenser) {
            // Builds the text shown after an import: the translated names of the granted options
            // joined by commas without spaces, for example two granted options give "A,B", and
            // none give an empty string.
            return Arrays.stream(EOption.values())
                    .filter(licenser::hasOption)
                    .map(EnumTranslator::translate)
                    .collect(Collectors.joining(","));
        }

    }
}

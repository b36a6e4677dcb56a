/*
 * Asks an update server, in the background, whether it has a manifest for this device and returns
 * the result as UpdateInfo. Each run of the JavaFX Service creates a fresh task holding the
 * connection config set at that moment, so setServerConnectionConfig must be called before start
 * or restart. The task sends the device's application id, version id and hardware revision to the
 * manifest service. If a manifest comes back, it returns an UpdateInfo marked as coming from the
 * server; otherwise it returns null.
 */
package ch.schiller.services.update;

import ch.schiller.deviceinfo.IDeviceInfo;
import ch.schiller.semaserver.util.ServerConnectionConfig;
import ch.schiller.update.ManifestService;
import ch.schiller.updater.model.manifest.Manifest;

import java.util.Objects;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public final class CheckSchillerUpdateServerService extends Service<UpdateInfo> {
    
    private final IDeviceInfo deviceInfo;
    private ServerConnectionConfig connectionConfig;
    
    public CheckSchillerUpdateServerService(IDeviceInfo deviceInfo) {
        Objects.requireNonNull(deviceInfo);
        this.deviceInfo = deviceInfo;
    }
    
    public void setServerConnectionConfig(ServerConnectionConfig config) {
        this.connectionConfig = config;
    }
    
    @Override
    protected Task<UpdateInfo> createTask() {
        return new CheckSchillerUpdateServerTask(connectionConfig, deviceInfo);
    }
    
    private static final class CheckSchillerUpdateServerTask extends Task<UpdateInfo> {
        
        private final ServerConnectionConfig connectionConfig;
        private final IDeviceInfo deviceInfo;
        
        public CheckSchillerUpdateServerTask(ServerConnectionConfig connectionConfig, IDeviceInfo deviceInfo) {
            this.connectionConfig = connectionConfig;
            this.deviceInfo = deviceInfo;
        }
        
        @Override
        protected UpdateInfo call() {
            // The config must be set. If it isn't valid, the query is skipped and the result is
            // null, the same as when no update is found.
            if (connectionConfig.isValid()) {
                ManifestService updateManifestService = new ManifestService();
                updateManifestService.setServerConfig(connectionConfig);
                Manifest updateManifest = updateManifestService.isVersionUpToDate(deviceInfo.getApplicationId()
                        , deviceInfo.getVersion().getVersionId(), deviceInfo.getHardwareRevision());
                if (updateManifest != null) {
                    return new UpdateInfo(UpdateInfo.ESource.SUS, updateManifest, null);
                }
            }
            return null;
        }
    }
}

/*
 * Downloads, in the background, the update images chosen for this device from an update server
 * into a local folder, and returns the paths of the stored files. Callers set every setter's value
 * before starting, and each run copies those values into a new task. The task empties the folder,
 * asks the update info which images to fetch, and downloads them one by one with a progress
 * listener. It renames each file to a cleaned name and checks that every image arrived. When the
 * run is cancelled or fails, the folder is emptied again.
 */
package ch.schiller.services.update;

import ch.schiller.commons.I18N;
import ch.schiller.commons.io.IOUtils;
import ch.schiller.commons.platform.PlatformUtils;
import ch.schiller.persistence.spi.storage.IProgressListener;
import ch.schiller.persistence.spi.storage.ProgressEvent;
import ch.schiller.semaserver.util.ServerConnectionConfig;
import ch.schiller.update.ManifestService;
import ch.schiller.update.SusServiceException;
import ch.schiller.updater.model.image.Image;
import ch.schiller.updater.model.manifest.Manifest;
import ch.schiller.updater.model.manifest.Module;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DownloadUpdateFilesService extends Service<List<Path>> {
    
    private static final Logger LOG = LoggerFactory.getLogger(DownloadUpdateFilesService.class);
    
    private ServerConnectionConfig serverConfig;
    private UpdateInfo updateInfo;
    private Locale locale;
    /**
     * Boxed, so it stays null until set. createTask unboxes it into the task's long, so
     * setHardwareId must be called before start.
     */
    private Long hardwareId;
    private String moduleName;
    private Path downloadDir;
    private boolean signatureValidationEnabled;
    
    public void setServerConfig(ServerConnectionConfig serverConfig) {
        this.serverConfig = serverConfig;
    }
    
    public void setUpdateInfo(UpdateInfo updateInfo) {
        this.updateInfo = updateInfo;
    }
    
    public void setLocale(Locale locale) {
        this.locale = locale;
    }
    
    public void setHardwareId(long hardwareId) {
        this.hardwareId = hardwareId;
    }
    
    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }
    
    public void setDownloadDir(Path downloadDir) {
        this.downloadDir = downloadDir;
    }
    
    public Path getDownloadDir() {
        return downloadDir;
    }
    
    public void setSignatureValidationEnabled(boolean signatureValidationEnabled) {
        this.signatureValidationEnabled = signatureValidationEnabled;
    }
    
    @Override
    protected Task<List<Path>> createTask() {
        return new DownloadUpdateFilesTask(serverConfig, updateInfo, locale, hardwareId, moduleName, downloadDir, signatureValidationEnabled);
    }
    
    private static final class DownloadUpdateFilesTask extends Task<List<Path>> {
        
        private final ServerConnectionConfig serverConfig;
        private final UpdateInfo updateInfo;
        private final Locale locale;
        private final long hardwareId;
        private final String moduleName;
        private final Path downloadDir;
        private final boolean signatureValidationEnabled;
        
        DownloadUpdateFilesTask(ServerConnectionConfig serverConfig, UpdateInfo updateInfo, Locale locale, long hardwareId, String moduleName, Path downloadDir, boolean signatureValidationEnabled) {
            this.serverConfig = serverConfig;
            this.updateInfo = updateInfo;
            this.locale = locale;
            this.hardwareId = hardwareId;
            this.moduleName = moduleName;
            this.downloadDir = downloadDir;
            this.signatureValidationEnabled = signatureValidationEnabled;
        }
        
        @Override
        protected List<Path> call() throws Exception {
            LOG.info("Start downloading update files");
            // Creating the folder first means a missing folder isn't an error. Cleaning it then
            // removes leftovers from earlier runs, so the result holds only this run's files.
            Files.createDirectories(downloadDir);
            IOUtils.cleanDirectory(downloadDir);
            try {
                List<Path> downloadedImages = downloadImages(updateInfo.selectImagesForUpdate(hardwareId, locale, moduleName));
                // downloadImages stops between files when cancelled. This check then deletes the
                // partial set and returns an empty list.
                if (isCancelled()) {
                    LOG.info("Download was cancelled");
                    downloadCancelled();
                    downloadedImages.clear();
                }
                return downloadedImages;
            } catch (Exception ex) {
                LOG.error("Error while downloading update files", ex);
                IOUtils.cleanDirectory(downloadDir);
                updateMessage(I18N.translate(DownloadUpdateFilesTask.class, "downloadUpdateFilesTask.downloadError.text"));
                throw ex;
            }
        }
        
        private void downloadCancelled() throws IOException {
            updateMessage(I18N.translate(DownloadUpdateFilesTask.class, "downloadUpdateFilesTask.downloadCancelled.text"));
            // Resets the reported work done and total to zero along with the cancel message.
            updateProgress(0L, 0L);
            IOUtils.cleanDirectory(downloadDir);
        }
        
        private List<Path> downloadImages(Map<Module, Image> imagesToDownload) throws IOException {
            List<Path> downloadedFiles = new ArrayList<>();
            // The sum of the announced image sizes is the 100% mark for progress across all files.
            // Example: images of 40 and 60 MiB give a total of 100 MiB.
            long overallSize = imagesToDownload.values().stream().mapToLong(img -> img.getSize()).sum();
            DownloadProgressUpdater progressUpdater = new DownloadProgressUpdater(overallSize);
            ManifestService downloadService = new ManifestService();
            downloadService.setServerConfig(serverConfig);
            
            ImageFilenameCleaner filenameCleaner = new ImageFilenameCleaner();
            for (Map.Entry<Module, Image> entry : imagesToDownload.entrySet()) {
                // Cancellation is checked here only before each file starts.
                if (isCancelled()) {
                    break;
                }
                updateMessage(I18N.translate(DownloadUpdateFilesTask.class, "downloadUpdateFilesTask.downloadModule.text", entry.getKey().getName()));
                
                LOG.info("Download image: {}", entry.getValue().getFile());
                Manifest versionManifest = updateInfo.getManifest();
                // Uses the application and version ids from the overall manifest together with the
                // image entry. The progress updater receives the running byte count for this file.
                Path downloadedFile = downloadService.downloadImage(versionManifest.getApplicationId(), versionManifest.getVersionId(), entry.getValue(), downloadDir, signatureValidationEnabled, progressUpdater);
                // A null result means the file wasn't downloaded. It is left out of the list, so
                // the size check after the loop fails the run.
                if (downloadedFile != null) {
                    
                    // Rename the downloaded file to the cleaned image filename
                    Path targetFileName = downloadedFile.getParent().resolve(filenameCleaner.cleanFilename(entry.getValue()));
                    if (!Objects.equals(downloadedFile, targetFileName)) {
                        // Moves within the same folder in one step, replacing any file that
                        // already has the cleaned name.
                        Files.move(downloadedFile, targetFileName, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                    }
                    PlatformUtils.flushDiskCache();
                    downloadedFiles.add(targetFileName);
                    // Runs only after the file is in place, so progress moves to the next file's
                    // offset only for files that were kept.
                    progressUpdater.nextFile();
                }
            }
            if (!isCancelled()) {
                // Skipped for a cancelled run, because that run is expected to stop short of the
                // full set.
                if (imagesToDownload.size() != downloadedFiles.size()) {
                    throw new SusServiceException(String.format("Needed to download %d files, but only downloaded %d", imagesToDownload.size(), downloadedFiles.size()));
                }
            }
            return downloadedFiles;
        }
        
        
        /**
         * Turns per-file byte counts into overall progress by adding each event's bytes to the
         * bytes of files already finished. It reports progress only after more than 1 MiB of new
         * data since the last report. Example: with a total of 100 MiB and the first file finished
         * at 40 MiB, nextFile sets the offset to 40, so 5 MiB read of the second file reports 45
         * of 100.
         */
        private final class DownloadProgressUpdater implements IProgressListener {
            
            private final long overallSizeInBytes;
            private long currentFileOffset;
            private long currentBytes;
            private long lastUpdate;
            
            public DownloadProgressUpdater(long overallSizeInBytes) {
                this.overallSizeInBytes = overallSizeInBytes;
            }
            
            public void nextFile() {
                // The offset comes from bytes actually reported by events, not the announced size,
                // so the next file continues from what was counted.
                currentFileOffset = currentBytes;
                updateProgress(currentFileOffset, overallSizeInBytes);
            }
            
            @Override
            public void progressUpdate(ProgressEvent event) {
                currentBytes = currentFileOffset + event.getOverallBytesRead();
                if ((currentBytes - lastUpdate) > 1024 * 1024L) {
                    updateProgress(currentBytes, overallSizeInBytes);
                    lastUpdate = currentBytes;
                }
            }
            
        }
    }
}

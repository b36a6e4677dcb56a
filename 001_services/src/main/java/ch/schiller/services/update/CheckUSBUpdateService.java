/*
 * Searches a mounted USB folder tree in the background for update packages. It reports the newest
 * package that fits this device and is newer than the installed version. Each run builds a task
 * for the base directory. The task collects matching .suo files recursively, reads each file's
 * manifest to keep the highest supported version, and compares that with the device's version id.
 * The result is an UpdateInfo marked as USB-sourced with the package file attached, or null when
 * nothing newer is found.
 */
package ch.schiller.services.update;

import ch.schiller.deviceinfo.IDeviceInfo;
import ch.schiller.update.suo.SuoFile;
import ch.schiller.update.suo.SuoFileException;
import ch.schiller.updater.model.manifest.Manifest;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CheckUSBUpdateService extends Service<UpdateInfo> {
    
    private final IDeviceInfo deviceInfo;
    private final String usbMountBase;
    
    public CheckUSBUpdateService(@Nonnull IDeviceInfo deviceInfo, String usbMountBase) {
        Objects.requireNonNull(deviceInfo);
        this.deviceInfo = deviceInfo;
        this.usbMountBase = usbMountBase;
    }
    
    @Override
    protected Task<UpdateInfo> createTask() {
        Path baseDir = Paths.get(usbMountBase);
        return new CheckUSBUpdateTask(deviceInfo, baseDir);
    }
    
    private static final class CheckUSBUpdateTask extends Task<UpdateInfo> {
        
        private static final Logger LOG = LoggerFactory.getLogger(CheckUSBUpdateTask.class);
        
        private final IDeviceInfo deviceInfo;
        private final Path usbMountPath;
        
        public CheckUSBUpdateTask(IDeviceInfo deviceInfo, Path usbMountPath) {
            this.deviceInfo = deviceInfo;
            this.usbMountPath = usbMountPath;
        }
        
        @Override
        protected UpdateInfo call() throws Exception {
            SuoFile newestSuoFile = getNewestVersion(searchSUOFiles(usbMountPath));
            if (newestSuoFile != null) {
                // The comparison is strictly greater, so a package with the same version as the
                // installed one is not offered.
                if (newestSuoFile.getManifest().getVersionId() > deviceInfo.getVersion().getVersionId()) {
                    return new UpdateInfo(UpdateInfo.ESource.USB, newestSuoFile.getManifest(), newestSuoFile);
                }
            }
            return null;
        }
        
        @Nullable
        private SuoFile getNewestVersion(Set<SuoFile> suoFiles) throws SuoFileException {
            SuoFile newestFile = null;
            // Only the last manifest error is kept, and it is rethrown only when no usable file
            // was found. Example: with three files, one unreadable and one supported, the
            // supported file is returned and the error is only logged.
            SuoFileException exception = null;
            for (SuoFile file : suoFiles) {
                try {
                    // The hardware revision string must parse as an integer. Only SuoFileException
                    // is caught here, so a NumberFormatException ends the whole search.
                    if (file.doesSupport(deviceInfo.getApplicationId(), Integer.parseInt(deviceInfo.getHardwareRevision()))) {
                        Manifest fileManifest = file.getManifest();
                        // When two files share a version, the one met first is kept, and the
                        // iteration order of a HashSet is unspecified.
                        if (newestFile == null || newestFile.getManifest().getVersionId() < fileManifest.getVersionId()) {
                            newestFile = file;
                        }
                    }
                } catch (SuoFileException ex) {
                    LOG.error("Error while reading manifest of file {}", file.getPath(), ex);
                    exception = ex;
                }
            }
            if (newestFile == null && exception != null) {
                throw exception;
            }
            return newestFile;
        }
        
        @Nonnull
        private Set<SuoFile> searchSUOFiles(Path baseDirectory) throws IOException {
            Set<SuoFile> suoFiles = new HashSet<>();
            // Directories always pass so the search can descend into them. A file must end in
            // .suo, compared case-insensitively, and its name must start with the application id
            // followed by an underscore, compared case-sensitively.
            DirectoryStream.Filter<Path> suoFileFilter = (Path p) -> Files.isDirectory(p) || (p.toString().toLowerCase().endsWith(".suo") && p.getFileName().toString().startsWith(deviceInfo.getApplicationId() + "_"));
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(baseDirectory, suoFileFilter)) {
                for (Path path : stream) {
                    if (Files.isDirectory(path)) {
                        suoFiles.addAll(searchSUOFiles(path));
                    } else {
                        LOG.info("Found SUO file {}", path);
                        suoFiles.add(new SuoFile(path));
                    }
                }
            }
            return suoFiles;
        }
    }
}

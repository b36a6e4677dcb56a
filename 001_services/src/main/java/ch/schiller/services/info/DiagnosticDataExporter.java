package ch.schiller.services.info;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.commons.platform.PlatformUtils;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DiagnosticDataExporter {
    private static final Logger LOG = LoggerFactory.getLogger(DiagnosticDataExporter.class);

    /**
     * Exports all collected device information onto the given target file.
     *
     * @param targetFile The destination file.
     * @throws IOException if there was an error writing the data.
     */
    public void export(Path targetFile) throws IOException {
        // The zip file system is closed before the finally block runs, so the archive is fully
        // written before the disk cache is flushed.
        try (FileSystem fs = openZipFileSystem(targetFile)) {
            // There should only be the root directory
            Path root = fs.getRootDirectories().iterator().next();
            // Each provider writes into the zip root. One failing provider is logged and skipped,
            // so the export still succeeds with partial content.
            for (IDiagnosticDataProvider dataProvider : ServiceLookup.lookupAll(IDiagnosticDataProvider.class)) {
                try {
                    dataProvider.exportData(root);
                } catch (Exception ex) {
                    // Ignore errors and continue with the rest of the data providers
                    LOG.error("Exception exporting diagnostic data", ex);
                }
            }
        } finally {
            // Ensure that the file system is written to the disk
            PlatformUtils.flushDiskCache();
        }
    }

    private FileSystem openZipFileSystem(Path targetFile) throws IOException {
        Map<String, Object> settings = new HashMap<>();
        // Creates the zip file when it does not exist yet instead of failing.
        settings.put("create", "true");

        try {
            // The jar: scheme selects the zip file system provider for the target path.
            return FileSystems.newFileSystem(URI.create("jar:" + targetFile.toUri()), settings);
        } catch (UnsupportedOperationException ex) {
            // Throw as checked IOException.
            throw new IOException("Could not open zip file: " + targetFile, ex);
        }
    }
}

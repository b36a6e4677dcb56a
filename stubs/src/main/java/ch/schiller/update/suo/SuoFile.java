// Stand-in for the maker's update library (ch.schiller.update.suo.SuoFile): an update file (.suo) in its plainest form,
// a zip holding the release's manifest (manifest.xml) and its image files.
package ch.schiller.update.suo;

import ch.schiller.persistence.spi.storage.IProgressListener;
import ch.schiller.persistence.spi.storage.ProgressEvent;
import ch.schiller.standin.Bodies;
import ch.schiller.updater.model.image.Image;
import ch.schiller.updater.model.manifest.Manifest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The images carry no signature in the stand-in, so signature validation has nothing to check.
 */
public class SuoFile {

    /** The manifest's name in an update file and in a release folder of the update server. */
    public static final String MANIFEST_FILE = "manifest.xml";

    private final Path path;
    private Manifest manifest;

    public SuoFile(final Path path) {
        this.path = path;
    }

    public Path getPath() {
        return path;
    }

    /** The manifest, read from the file the first time. */
    public synchronized Manifest getManifest() throws SuoFileException {
        if (manifest == null) {
            try (ZipFile zip = new ZipFile(path.toFile());
                 InputStream in = entry(zip, MANIFEST_FILE)) {
                manifest = Bodies.fromXml(in.readAllBytes(), Manifest.class);
            } catch (final IOException | IllegalArgumentException ex) {
                throw new SuoFileException("Cannot read the manifest of " + path, ex);
            }
        }
        return manifest;
    }

    public boolean doesSupport(final String applicationId, final int hardwareRevision) throws SuoFileException {
        return getManifest().supports(applicationId, hardwareRevision);
    }

    /** Extracts the image into the directory under its file name; returns the extracted file. */
    public Path extractImage(final Image image, final Path directory, final boolean signatureValidationEnabled,
                             final IProgressListener listener) throws IOException {
        final Path target = directory.resolve(image.getFile());
        try (ZipFile zip = new ZipFile(path.toFile());
             InputStream in = entry(zip, image.getFile())) {
            copy(in, target, listener);
        }
        return target;
    }

    /** Writes the release folder (the manifest and the image files beside it) as an update file. */
    public static void pack(final Path releaseFolder, final Path suoFile) throws IOException {
        final List<Path> files;
        try (Stream<Path> list = Files.list(releaseFolder)) {
            files = list.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(suoFile))) {
            for (final Path file : files) {
                zip.putNextEntry(new ZipEntry(file.getFileName().toString()));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
    }

    /** Copies the stream into the file and tells the listener the bytes copied so far after each block. */
    public static void copy(final InputStream in, final Path target, final IProgressListener listener) throws IOException {
        final byte[] buffer = new byte[64 * 1024];
        long copied = 0;
        try (OutputStream out = Files.newOutputStream(target)) {
            for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                out.write(buffer, 0, read);
                copied += read;
                if (listener != null) {
                    listener.progressUpdate(new ProgressEvent(copied));
                }
            }
        }
    }

    private InputStream entry(final ZipFile zip, final String name) throws IOException {
        final ZipEntry entry = zip.getEntry(name);
        if (entry == null) {
            throw new SuoFileException(path + " holds no " + name);
        }
        return zip.getInputStream(entry);
    }
}

/*
 * Drives the update services against files in a JUnit temporary folder and an update server
 * running on a loopback port. The USB and server checks pick the newest release this device
 * accepts. The extract and download services write the images chosen for one hardware id and
 * locale. The filename cleaner drops the hardware-id range from image names. Release folders are
 * built by release() and packed with SuoFile where a USB file is needed, and each image holds its
 * own name as content, so assertImages can tell which source file ended up under which name.
 */
package ch.schiller.services.update;

import static ch.schiller.services.ServerTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.commons.io.IOUtils;
import ch.schiller.semaserver.util.ServerConnectionConfig;
import ch.schiller.services.FxToolkit;
import ch.schiller.services.ServerTestSupport;
import ch.schiller.services.spi.SerialNumber;
import ch.schiller.standin.Bodies;
import ch.schiller.standin.StandInServer.Response;
import ch.schiller.update.standin.UpdateServer;
import ch.schiller.update.suo.SuoFile;
import ch.schiller.updater.model.image.Image;
import ch.schiller.updater.model.manifest.Manifest;
import ch.schiller.updater.model.manifest.Module;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.concurrent.Worker;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Updates from USB update files and from the update server; the device runs version 42 on hardware revision 3. */
class UpdateServicesTest {

    /**
     * Fresh for each test; every USB tree, release folder, extraction folder and download folder
     * lives under it.
     */
    @TempDir
    Path dir;
    /**
     * The identity the check services compare each release against.
     */
    private final ServerTestSupport.DeviceInfo deviceInfo = new ServerTestSupport.DeviceInfo(new SerialNumber("1234.567890"), "dev-1");
    /**
     * Set only by the tests that start a server, so tearDown has to tolerate null.
     */
    private UpdateServer server;

    @AfterEach
    void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    void usbCheckFindsNewestSupportedNewerFile() throws Exception {
        // Candidate files sit in usb/sda1/updates, usb/sda1 and usb itself, so the check must
        // search below the root it is given.
        final Path usb = Files.createDirectories(dir.resolve("usb/sda1/updates"));
        // Expected winner: version 43 for hardware revision 3, two levels down.
        SuoFile.pack(release("r43", 43, 3), dir.resolve("usb/sda1/CARDIO_43.suo"));
        // Older than the running 42, so it is passed over.
        SuoFile.pack(release("r41", 41, 3), usb.resolve("CARDIO_41.suo"));
        // Newest by version but built for hardware revision 4, which this device does not accept.
        SuoFile.pack(release("r44", 44, 4), dir.resolve("usb/CARDIO_44.suo"));
        // Right revision and newer still, but its name does not start like the other candidates,
        // and it is not picked.
        SuoFile.pack(release("r46", 46, 3), dir.resolve("usb/OTHER_46.suo"));
        // Named like a candidate but not a zip; the check skips it rather than failing, since it
        // still succeeds here.
        Files.writeString(dir.resolve("usb/CARDIO_45.suo"), "not a zip");

        final UpdateInfo update = checkUsb();
        assertEquals(UpdateInfo.ESource.USB, update.getSource());
        // 43 wins: 44 and 46 are excluded, 45 cannot be read and 41 is older.
        assertEquals(43, update.getManifest().getVersionId());
        // The path shows the winner came from the sda1 folder.
        assertEquals(dir.resolve("usb/sda1/CARDIO_43.suo"), update.getSuoFile().getPath());
    }

    @Test
    void usbCheckPassesOverOlderAndFailsOnOnlyBrokenFiles() throws Exception {
        Files.createDirectories(dir.resolve("usb"));
        Files.writeString(dir.resolve("usb/CARDIO_45.suo"), "not a zip");
        // With only an unreadable candidate the service ends FAILED instead of returning null.
        assertEquals(Worker.State.FAILED, run(new CheckUSBUpdateService(deviceInfo, dir.resolve("usb").toString())));
        SuoFile.pack(release("r42", 42, 3), dir.resolve("usb/CARDIO_42.suo"));
        // A readable file beside the broken one is enough for success, but version 42 equals the
        // running one, so no update is offered.
        assertNull(checkUsb(), "same version");
    }

    @Test
    void extractsImagesForHardwareIdAndLocale() throws Exception {
        final Path suo = dir.resolve("CARDIO_43.suo");
        SuoFile.pack(release("r43", 43, 3), suo);
        final Path target = Files.createDirectories(dir.resolve("extract"));
        // Stale content in the target; assertImages expects exactly two files, so extraction must
        // clear the folder first.
        Files.writeString(target.resolve("stale.bin"), "old");
        final SuoFile suoFile = new SuoFile(suo);
        final ExtractUpdateFilesService service = new ExtractUpdateFilesService();
        // The manifest is taken from the packed file itself, as a USB check supplies it.
        service.setUpdateInfo(new UpdateInfo(UpdateInfo.ESource.USB, suoFile.getManifest(), suoFile));
        // Hardware id 7 falls into the 6-9 firmware range, which lists only English, so that image
        // is the fallback for German; help.de matches German directly.
        service.setHardwareId(7);
        service.setLocale(Locale.GERMAN);
        service.setExtractionDir(target);

        assertEquals(Worker.State.SUCCEEDED, run(service));
        // The value must be read on the FX thread, hence FxToolkit.call.
        assertImages(target, FxToolkit.call(service::getValue));
    }

    @Test
    void filenameCleanerStripsHardwareIdRange() {
        final ImageFilenameCleaner cleaner = new ImageFilenameCleaner();
        // The suffix _3-7 matches min 3 and max 7, so it is removed.
        assertEquals("fw.bin", cleaner.cleanFilename(new Image("fw.bin_3-7", 0, 3L, 7L)));
        // With only a minimum the expected suffix is _3.
        assertEquals("fw.bin", cleaner.cleanFilename(new Image("fw.bin_3", 0, 3L, null)));
        // With only a maximum the expected suffix is _-7.
        assertEquals("fw.bin", cleaner.cleanFilename(new Image("fw.bin_-7", 0, null, 7L)));
        // An image without a range expects no suffix, so the name stays as it is.
        assertEquals("fw.bin_3-7", cleaner.cleanFilename(new Image("fw.bin_3-7", 0, null, null)));
        // A suffix that disagrees with the range (8 against max 7) is rejected.
        assertThrows(IllegalArgumentException.class, () -> cleaner.cleanFilename(new Image("fw.bin_3-8", 0, 3L, 7L)));
    }

    @Test
    void serverCheckReturnsNewerManifest() throws Exception {
        // The server reads the release folders that are created under sus after it starts.
        server = new UpdateServer(Files.createDirectories(dir.resolve("sus")));
        final int port = server.start();
        release("sus/r41", 41, 3);
        release("sus/r43", 43, 3);
        // Release 44 targets revision 4, so 43 is the newest acceptable release.
        release("sus/r44", 44, 4);

        final UpdateInfo update = checkServer(config(port));
        assertEquals(UpdateInfo.ESource.SUS, update.getSource());
        assertEquals(43, update.getManifest().getVersionId());
        // Without r43 only 41 (older than 42) and 44 (wrong revision) remain, so the check yields
        // null.
        IOUtils.deleteDirectory(dir.resolve("sus/r43"));
        assertNull(checkServer(config(port)), "up to date");
        // Port 0 cannot be reached; the service still succeeds and reports no update rather than
        // failing.
        assertNull(checkServer(config(0)), "invalid config");
    }

    @Test
    void downloadsSelectedImagesWithProgress() throws Exception {
        final DownloadUpdateFilesService service = download();
        // A stale file that the service must remove from the download folder.
        Files.writeString(service.getDownloadDir().resolve("stale.bin"), "old");

        assertEquals(Worker.State.SUCCEEDED, run(service));
        assertImages(service.getDownloadDir(), FxToolkit.call(service::getValue));
        // Progress ends at exactly 1.0 once both selected images are stored.
        assertEquals(1.0, FxToolkit.call(service::getProgress));
    }

    @Test
    void failedOrCancelledDownloadLeavesFolderEmpty() throws Exception {
        final DownloadUpdateFilesService service = download();
        // help.de is one of the two selected images; without it the server can serve only fw.bin.
        Files.delete(dir.resolve("sus/r43/help.de"));
        assertEquals(Worker.State.FAILED, run(service));
        // The message counts the files that did arrive: one of two.
        assertTrue(FxToolkit.call(service::getException).getMessage().contains("only downloaded 1"));
        // A failed run also removes the file that did arrive.
        assertEquals(0, count(service.getDownloadDir()));

        final AtomicInteger requests = new AtomicInteger();
        final CountDownLatch secondRequested = new CountDownLatch(1);
        final CountDownLatch released = new CountDownLatch(1);
        // Replaces the image handler: the first request is served at once and the second blocks
        // until released, which holds the download at one file.
        server.getServer().handle(UpdateServer.SERVER_PATH + "/image", request -> {
            if (requests.incrementAndGet() > 1) {
                secondRequested.countDown();
                // A timed wait, so the handler cannot hang forever if the test fails before
                // releasing it.
                released.await(20, TimeUnit.SECONDS);
            }
            // Serves the r43 file named by the last segment of the request path.
            return Response.ok(Files.readAllBytes(dir.resolve("sus/r43").resolve(Path.of(request.path()).getFileName())));
        });
        // Restores help.de, so the restarted run fails only by being cancelled.
        Files.writeString(dir.resolve("sus/r43/help.de"), "help.de");
        // restart resets the failed service and runs it again, on the FX thread.
        FxToolkit.run(service::restart);
        assertTrue(secondRequested.await(20, TimeUnit.SECONDS));
        // Only fw.bin is on disk while the second request is held.
        assertEquals(1, count(service.getDownloadDir()));
        // The cancel comes before the handler is released, so the download is stopped mid-run.
        FxToolkit.run(service::cancel);
        released.countDown();
        // Cleanup after a cancel happens asynchronously, so the test polls until the folder is
        // empty.
        FxToolkit.await(() -> count(service.getDownloadDir()) == 0);
        assertEquals(Worker.State.CANCELLED, FxToolkit.call(service::getState));
    }

    private DownloadUpdateFilesService download() throws Exception {
        server = new UpdateServer(Files.createDirectories(dir.resolve("sus")));
        final int port = server.start();
        final Path release = release("sus/r43", 43, 3);
        // The manifest is read back from the XML that release() wrote; no SUO file is passed,
        // because server updates fetch their images over the network.
        final Manifest manifest = Bodies.fromXml(Files.readAllBytes(release.resolve(SuoFile.MANIFEST_FILE)), Manifest.class);
        final DownloadUpdateFilesService service = new DownloadUpdateFilesService();
        service.setServerConfig(config(port));
        service.setUpdateInfo(new UpdateInfo(UpdateInfo.ESource.SUS, manifest, null));
        service.setHardwareId(7);
        service.setLocale(Locale.GERMAN);
        service.setDownloadDir(Files.createDirectories(dir.resolve("download")));
        return service;
    }

    private UpdateInfo checkUsb() throws Exception {
        final CheckUSBUpdateService service = new CheckUSBUpdateService(deviceInfo, dir.resolve("usb").toString());
        assertEquals(Worker.State.SUCCEEDED, run(service));
        return FxToolkit.call(service::getValue);
    }

    private UpdateInfo checkServer(final ServerConnectionConfig config) throws Exception {
        final CheckSchillerUpdateServerService service = new CheckSchillerUpdateServerService(deviceInfo);
        service.setServerConnectionConfig(config);
        assertEquals(Worker.State.SUCCEEDED, run(service));
        return FxToolkit.call(service::getValue);
    }

    private static ServerConnectionConfig config(final int port) {
        // https on loopback at the given port and the server's path; port 0 yields a config that
        // cannot connect.
        return new ServerConnectionConfig("https", "127.0.0.1", port, UpdateServer.SERVER_PATH, null, null);
    }

    /**
     * A release folder of CARDIO: firmware for hardware ids 1-5 (de, en) and 6-9 (en), help in en and de; each image
     * holds its own name.
     */
    private Path release(final String name, final long versionId, final int hardwareRevision) throws Exception {
        // The name may contain a subfolder such as sus/r43, which places the release where the
        // server reads.
        final Path folder = Files.createDirectories(dir.resolve(name));
        // Firmware is split by hardware-id range, with the range in each file name; help has no
        // range and is split only by language.
        final Module firmware = new Module("firmware", image(folder, "fw.bin_1-5", 1L, 5L, Locale.GERMAN, Locale.ENGLISH),
                image(folder, "fw.bin_6-9", 6L, 9L, Locale.ENGLISH));
        final Module help = new Module("help", image(folder, "help.en", null, null, Locale.ENGLISH),
                image(folder, "help.de", null, null, Locale.GERMAN));
        // The manifest carries the product name, the version and the one supported hardware
        // revision, and is written as XML next to the images.
        Files.write(folder.resolve(SuoFile.MANIFEST_FILE),
                Bodies.toXml(new Manifest("CARDIO", versionId, List.of(hardwareRevision), firmware, help)));
        return folder;
    }

    private static Image image(final Path folder, final String file, final Long min, final Long max, final Locale... languages) throws Exception {
        // The content equals the file name, so a later read shows which source image was stored
        // under a cleaned name.
        Files.writeString(folder.resolve(file), file);
        // The size is the name length, matching the content just written.
        return new Image(file, file.length(), min, max, languages);
    }

    /** For hardware id 7 and German: the firmware of 6-9 (English fallback) under its cleaned name, the German help. */
    private static void assertImages(final Path folder, final List<Path> images) throws Exception {
        // Compared as sets, so the order of the returned paths does not matter.
        assertEquals(Set.of(folder.resolve("fw.bin"), folder.resolve("help.de")), Set.copyOf(images));
        assertEquals(2, count(folder));
        // The content proves fw.bin came from fw.bin_6-9, not from fw.bin_1-5.
        assertEquals("fw.bin_6-9", Files.readString(folder.resolve("fw.bin")));
        assertEquals("help.de", Files.readString(folder.resolve("help.de")));
    }

    private static long count(final Path folder) {
        // Files.list holds a directory handle until the stream is closed, hence
        // try-with-resources.
        try (Stream<Path> files = Files.list(folder)) {
            return files.count();
        } catch (final IOException ex) {
            // Unchecked so that count can be used inside lambdas such as the await condition.
            throw new UncheckedIOException(ex);
        }
    }
}

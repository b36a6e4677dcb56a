/*
 * Runs DiagnosticDataExporterService on the JavaFX thread with providers registered in
 * ServiceLookup, then opens the zip file it writes. The first test checks which files each
 * provider contributes. The second checks that failing providers are left out while the export as
 * a whole still succeeds, and that a target which cannot be written fails the service. Providers
 * registered through register are removed after each test, so they do not leak into other tests.
 */
package ch.schiller.services.embedded.diagnostic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.services.FxToolkit;
import ch.schiller.services.embedded.BootloaderEnvironmentTest;
import ch.schiller.services.embedded.GrubEnvironment;
import ch.schiller.services.info.DiagnosticDataExporterService;
import ch.schiller.services.info.IDiagnosticDataProvider;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiagnosticDataExportTest {

    @TempDir
    Path dir;

    /**
     * Keeps each provider this test registered, so that tearDown can remove exactly those from
     * ServiceLookup.
     */
    private final List<IDiagnosticDataProvider> registered = new ArrayList<>();

    @BeforeAll
    static void startFx() {
        // The toolkit is started once for the class because the service runs its callbacks on the
        // JavaFX thread.
        FxToolkit.start();
    }

    @AfterEach
    void tearDown() {
        registered.forEach(ServiceLookup::remove);
    }

    private void register(final IDiagnosticDataProvider... providers) {
        for (final IDiagnosticDataProvider provider : providers) {
            ServiceLookup.add(provider);
            registered.add(provider);
        }
    }

    /** Runs the service as the application does and gives its value, or its exception when it failed. */
    private Object export(final Path target) throws Exception {
        // Both callbacks complete this future, so the caller gets the service's value or its
        // exception through a single result.
        final CompletableFuture<Object> result = new CompletableFuture<>();
        FxToolkit.run(() -> {
            final DiagnosticDataExporterService service = new DiagnosticDataExporterService();
            service.setTargetFile(target);
            service.setOnSucceeded(e -> result.complete(service.getValue()));
            service.setOnFailed(e -> result.complete(service.getException()));
            service.start();
        });
        // The wait is limited to 60 seconds, so a service that never finishes ends in a
        // TimeoutException instead of a hanging build.
        return result.get(60, TimeUnit.SECONDS);
    }

    private static boolean toolRuns(final String... command) throws Exception {
        // True when the command exits with status 0; its merged output is not read.
        return new ProcessBuilder(command).redirectErrorStream(true).start().waitFor() == 0;
    }

    private FileSystem openZip(final Path zip) throws IOException {
        // The jar: scheme opens the zip as a file system, which callers close with
        // try-with-resources.
        return FileSystems.newFileSystem(URI.create("jar:" + zip.toUri()), Map.of());
    }

    @Test
    void writesWhatEachRegisteredProviderGivesIntoTheTargetFile() throws Exception {
        final Path grubEnv = BootloaderEnvironmentTest.createGrubEnv(dir.resolve("grubenv"));
        // Writes a single property, so the grub-env entry must hold exactly that one line.
        new GrubEnvironment(grubEnv.toString()).setProperty("serialno", "0001.000001");
        final Path logs = Files.createDirectory(dir.resolve("logs"));
        // The log folder holds a current log, a rotated log, a lock file and an unrelated text
        // file.
        for (final String name : new String[]{"app.log", "app.log.1", "app.log.lck", "notes.txt"}) {
            Files.writeString(logs.resolve(name), name);
        }
        register(new DMesgDiagnosticDataProvider(), new GrubEnvironmentDataProvider(grubEnv.toString()),
                new LogFileDiagnosticDataProvider(logs.toString()), new UBootEnvironmentDataProvider());

        final Path target = dir.resolve("diagnostic.zip");
        // On success the service's value is the target path.
        assertEquals(target, export(target));
        try (FileSystem zip = openZip(target)) {
            assertEquals("serialno=0001.000001", Files.readString(zip.getPath("grub-env")));
            // The rotated log is copied with its content, while the lock file and the text file
            // are left out.
            assertEquals("app.log.1", Files.readString(zip.getPath("app.log.1")));
            assertTrue(Files.exists(zip.getPath("app.log")));
            assertFalse(Files.exists(zip.getPath("app.log.lck")));
            assertFalse(Files.exists(zip.getPath("notes.txt")));
            // dmesg may be refused (containers) and fw_printenv fails without /etc/fw_env.config: a failing
            // provider leaves its file out and the export goes on.
            assertEquals(toolRuns("/bin/dmesg"), Files.exists(zip.getPath("dmesg")));
            assertEquals(toolRuns("/sbin/fw_printenv"), Files.exists(zip.getPath("u-boot-env")));
        }
    }

    @Test
    void failingProvidersAreSkippedButAnUnwritableTargetFailsTheExport() throws Exception {
        final Path logs = Files.createDirectory(dir.resolve("logs"));
        Files.writeString(logs.resolve("app.log"), "entry");
        // An empty file as the grub environment and a folder that does not exist for the logs make
        // two providers fail; only the third provider can deliver.
        register(new GrubEnvironmentDataProvider(Files.createFile(dir.resolve("corrupt")).toString()),
                new LogFileDiagnosticDataProvider(dir.resolve("missing").toString()),
                new LogFileDiagnosticDataProvider(logs.toString()));

        final Path target = dir.resolve("diagnostic.zip");
        assertEquals(target, export(target));
        try (FileSystem zip = openZip(target)) {
            assertEquals("entry", Files.readString(zip.getPath("app.log")));
            // The provider that failed leaves no entry, and the export still succeeds.
            assertFalse(Files.exists(zip.getPath("grub-env")));
        }
        // When the target's parent folder is missing, the whole service fails and export returns
        // that IOException.
        assertInstanceOf(IOException.class, export(dir.resolve("no-such-folder").resolve("diagnostic.zip")));
    }
}

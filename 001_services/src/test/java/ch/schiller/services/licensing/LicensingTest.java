/*
 * Covers loading, importing and requesting license keys through a file-based license service,
 * registered in the global lookup next to a device info for serial 1234.567890. Keys are written
 * as XML from LicenseKey objects, and every one is refused, so the checks compare error messages
 * and verify that all options stay off. The option mapper returns null for WORKLIST and a
 * name-only option for every other option. DummyLicenser is checked for both of its fixed answers.
 */
package ch.schiller.services.licensing;

import static ch.schiller.services.ServerTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.license.model.EOption;
import ch.schiller.license.model.ILicenseOption;
import ch.schiller.licensing.simple.entity.LicenseKey;
import ch.schiller.licensing.simple.exception.LicenseException;
import ch.schiller.semaserver.standin.DataServer;
import ch.schiller.services.FxToolkit;
import ch.schiller.services.ServerTestSupport;
import ch.schiller.services.spi.SerialNumber;
import ch.schiller.standin.Bodies;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;

import javafx.concurrent.Worker;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Licences; no key is ever accepted, so every option stays off. */
class LicensingTest {

    @TempDir
    Path dir;
    private final ServerTestSupport.DeviceInfo deviceInfo = new ServerTestSupport.DeviceInfo(new SerialNumber("1234.567890"), "dev-1");
    private FileBasedLicenseService licenseService;

    @BeforeEach
    void setUp() {
        // The license file lives in the per-test temporary directory, so no key is left over
        // between tests.
        licenseService = new FileBasedLicenseService(dir.resolve("license.xml"),
                option -> option == EOption.WORKLIST ? null : (ILicenseOption) option::name);
        // Both services are removed in tearDown, so the global lookup holds neither of them after
        // a test.
        ServiceLookup.add(deviceInfo);
        ServiceLookup.add(licenseService);
    }

    @AfterEach
    void tearDown() {
        ServiceLookup.remove(licenseService);
        ServiceLookup.remove(deviceInfo);
    }

    @Test
    void keyFileIsLoadedAndRefused() throws Exception {
        // Read before any load, so the check below covers both the state before loading and the
        // state after it.
        final boolean pdqBefore = licenseService.optionProperty(EOption.PDQ).get();
        // Loading without a file does not throw.
        licenseService.loadLicense();
        // Truncated XML does not make loading throw either.
        Files.writeString(dir.resolve("license.xml"), "<licenseKey><applicationId>CARDIO");
        licenseService.loadLicense();
        // A well-formed key with the expected application id and serial gets as far as the key
        // check, which refuses it with LicenseException.
        writeKey(dir.resolve("license.xml"), "CARDIO", "1234.567890");

        final LicenseException ex = assertThrows(LicenseException.class, licenseService::loadLicense);
        assertEquals("Invalid license key for application CARDIO and host 1234.567890", ex.getMessage());
        assertFalse(pdqBefore || licenseService.optionProperty(EOption.PDQ).get());
        for (final EOption option : EOption.values()) {
            assertFalse(licenseService.hasOption(option), option.name());
        }
        // getOptions has to hold exactly INTERPRETATION and PDQ even though hasOption is false for
        // every option.
        assertEquals(EnumSet.of(EOption.INTERPRETATION, EOption.PDQ), licenseService.getOptions());
    }

    @Test
    void importFromFileRefusesForeignAndInvalidKeys() throws Exception {
        // Each case changes one thing: a foreign application id, a foreign serial, then the right
        // pair with a refused key; each gives its own message.
        assertEquals("License file has invalid application id OTHER (expected CARDIO)", importFailure("OTHER", "1234.567890"));
        assertEquals("License file has invalid S/N 1234.000001 (expected SerialNumber{1234.567890})", importFailure("CARDIO", "1234.000001"));
        assertEquals("Invalid license key for application CARDIO and host 1234.567890", importFailure("CARDIO", "1234.567890"));
        // None of the refused imports leaves a license.xml behind.
        assertFalse(Files.exists(dir.resolve("license.xml")), "a refused key is not stored");
        assertFalse(licenseService.hasOption(EOption.PDQ));
    }

    @Test
    void importFromServerEndsInRefusal() throws Exception {
        final DataServer server = new DataServer();
        server.start();
        try {
            final ImportLicenseFromServerService service = new ImportLicenseFromServerService();
            service.setServerBaseUri(server.getUri());
            service.setDeviceInfo(deviceInfo);
            // The server import ends SUCCEEDED and reports the 403 refusal only in its message,
            // unlike the file import, which fails.
            assertEquals(Worker.State.SUCCEEDED, run(service));
            assertEquals("Communication error: License key request failed with code 403", FxToolkit.call(service::getMessage));
            assertFalse(licenseService.hasOption(EOption.PDQ));
        } finally {
            server.stop();
        }
    }

    @Test
    void dummyLicenserGrantsOrDeniesAll() {
        for (final boolean granted : new boolean[] {true, false}) {
            final DummyLicenser licenser = new DummyLicenser(granted);
            for (final EOption option : EOption.values()) {
                // Both the direct answer and the property have to equal the fixed answer for each
                // option.
                assertEquals(granted, licenser.hasOption(option) && licenser.optionProperty(option).get(), option.name());
            }
        }
    }

    private String importFailure(final String applicationId, final String hostId) throws Exception {
        final Path file = dir.resolve("import.xml");
        writeKey(file, applicationId, hostId);
        final ImportLicenseFromFileService service = new ImportLicenseFromFileService();
        service.setLicenseFile(file);
        // A refused file import leaves the service FAILED, and its exception message is returned
        // for comparison.
        assertEquals(Worker.State.FAILED, run(service));
        return FxToolkit.call(() -> service.getException().getMessage());
    }

    private static void writeKey(final Path file, final String applicationId, final String hostId) throws Exception {
        // Every key file uses the same key value; only the application id and the host id vary.
        Files.write(file, Bodies.toXml(new LicenseKey(applicationId, hostId, "ABCD-EFGH-IJKL")));
    }
}

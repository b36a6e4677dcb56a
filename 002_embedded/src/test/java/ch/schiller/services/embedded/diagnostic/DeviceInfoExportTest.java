/*
 * Checks that DeviceInfoDiagnosticDataProvider writes what the IDeviceInfoCollector registered in
 * ServiceLookup returns into device_info.xml.
 */
package ch.schiller.services.embedded.diagnostic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.services.info.DeviceInfoDTO;
import ch.schiller.services.info.IDeviceInfoCollector;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeviceInfoExportTest {

    /** What the registered collector collects is written as UTF-8 XML to device_info.xml. */
    @Test
    void writesTheCollectedDeviceInfo(@TempDir final Path dir) throws Exception {
        final IDeviceInfoCollector collector = () -> {
            final DeviceInfoDTO info = new DeviceInfoDTO();
            info.getIdentification().setSerialNumber("1234.567890");
            // The non-ASCII letter only comes back intact if the file is written as UTF-8, the
            // charset Files.readString uses.
            info.getIdentification().setDeviceModel("Präzision");
            return info;
        };
        ServiceLookup.add(collector);
        try {
            // exportData reports exactly the files it wrote, here a single one.
            assertEquals(Set.of(dir.resolve("device_info.xml")), new DeviceInfoDiagnosticDataProvider().exportData(dir));
            final String xml = Files.readString(dir.resolve("device_info.xml"));
            assertTrue(xml.contains("<serial_number>1234.567890</serial_number>"), xml);
            assertTrue(xml.contains("<device_model>Präzision</device_model>"), xml);
        } finally {
            // Removed in finally so that a failing assertion does not leave the collector
            // registered for other tests.
            ServiceLookup.remove(collector);
        }
    }
}

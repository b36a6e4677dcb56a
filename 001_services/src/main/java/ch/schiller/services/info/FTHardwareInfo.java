/*
 * Reads the device id and the revision from two files, device_id and rev_id, under a base
 * directory given at construction. It parses each as an integer and returns it zero-padded to
 * three digits. Every call reads the file again, with no caching. A read or parse failure is
 * logged, and the string "<error>" is returned instead of an exception.
 */
package ch.schiller.services.info;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FTHardwareInfo implements IHardwareInfo {
    private static final Logger LOG = LoggerFactory.getLogger(FTHardwareInfo.class);

    private static final String REVISION_SUBPATH = "rev_id";
    private static final String DEVICE_ID_SUBPATH = "device_id";

    private final Path sysfsBasePath;

    public FTHardwareInfo(Path sysfsBasePath) {
        this.sysfsBasePath = sysfsBasePath;
    }

    @Override
    public String getDeviceId() {
        try {
            // The device id is returned without a leading zero (e.g. 11). But we want to have it in a 3-digit representation.
            int deviceId = Integer.parseInt(new String(Files.readAllBytes(sysfsBasePath.resolve(DEVICE_ID_SUBPATH)), Charset.defaultCharset()).trim());
            // Example: file content "11\n" is trimmed to 11 and returned as "011". Values wider
            // than three digits are not cut, so 1234 stays "1234".
            return String.format("%03d", deviceId);
        } catch (IOException | NumberFormatException ex) {
            LOG.error("Error while reading hardware deviceid", ex);
            // Callers always receive a string, so they have to compare against this marker to
            // detect a failure.
            return "<error>";
        }
    }

    @Override
    public String getRevision() {
        try {
            // Parsed like the device id: content "2" gives "002".
            int revId = Integer.parseInt(new String(Files.readAllBytes(sysfsBasePath.resolve(REVISION_SUBPATH)), Charset.defaultCharset()).trim());
            return String.format("%03d", revId);
        } catch (IOException | NumberFormatException ex) {
            LOG.error("Error while reading hardware revision", ex);
            return "<error>";
        }
    }
}

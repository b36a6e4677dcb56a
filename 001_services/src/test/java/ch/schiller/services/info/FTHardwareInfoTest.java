/*
 * Checks that ids read from files in the given directory come back zero-padded to three digits,
 * and that a non-numeric or missing file reads as "<error>".
 */
package ch.schiller.services.info;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FTHardwareInfoTest {

    @TempDir
    Path sysfs;

    @Test
    void readsThreeDigitIdsFromSysfsAndReportsUnreadableOnesAsError() throws Exception {
        Files.writeString(sysfs.resolve("device_id"), "11\n");
        Files.writeString(sysfs.resolve("rev_id"), "2\n");
        // The same object is used after the files change, which shows the values are read on each
        // call, not at construction.
        final IHardwareInfo info = new FTHardwareInfo(sysfs);
        assertEquals("011", info.getDeviceId());
        assertEquals("002", info.getRevision());

        Files.writeString(sysfs.resolve("device_id"), "eleven");
        Files.delete(sysfs.resolve("rev_id"));
        assertEquals("<error>", info.getDeviceId());
        assertEquals("<error>", info.getRevision());
    }
}

/*
 * Runs the GRUB and U-Boot environment wrappers, and SerialNumberStorage on top of them, against
 * the real command-line tools. Each GRUB test creates its own environment block with grub-editenv
 * in a JUnit temporary folder. Wrapper instances reopen the same file, so values persist from one
 * instance to the next. A failing tool shows up as false from setters and clearers, and as
 * UncheckedIOException from getters and from reading the history.
 */
package ch.schiller.services.embedded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.services.spi.SerialNumber;

import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs Debian's grub-editenv (grub-common) and fw_printenv/fw_setenv (libubootenv-tool), see .ci/run. */
public class BootloaderEnvironmentTest {

    @TempDir
    Path dir;

    /** A fresh GRUB environment block made by the tool itself. */
    public static Path createGrubEnv(final Path file) throws Exception {
        assertEquals(0, new ProcessBuilder("/usr/bin/grub-editenv", file.toString(), "create").start().waitFor());
        return file;
    }

    @Test
    void serialNumberHistoryIsKeptInTheGrubEnvironmentFile() throws Exception {
        final String file = createGrubEnv(dir.resolve("grubenv")).toString();
        // Each storage wraps a new instance over the same file, so the second write has to read
        // the first one back from disk.
        assertTrue(new SerialNumberStorage(new GrubEnvironment(file)).setSerialNumber(new SerialNumber("0001.000001")));
        // SerialNumber(2, 2) renders as 0002.000002.
        new SerialNumberStorage(new GrubEnvironment(file)).setSerialNumber(new SerialNumber(2, 2));

        final SerialNumberStorage storage = new SerialNumberStorage(new GrubEnvironment(file));
        assertEquals("0002.000002", storage.getSerialNumber().getAsString());
        // The first number ever set stays the original, even though a newer one is current.
        assertEquals("0001.000001", storage.getOriginalSerialNumber().getAsString());
        // The raw variable holds the history oldest first, joined by semicolons.
        assertEquals("0001.000001;0002.000002", new GrubEnvironment(file).getProperty("serialno"));
    }

    @Test
    void historyKeepsTheOriginalAndTheNineteenNewest() throws Exception {
        final SerialNumberStorage storage = new SerialNumberStorage(new GrubEnvironment(createGrubEnv(dir.resolve("env")).toString()));
        // A fresh block gives an empty history and no current number, rather than failing.
        assertTrue(storage.getSerialNumberHistory().isEmpty());
        assertNull(storage.getSerialNumber());
        // 22 numbers for a history that holds at most 20.
        for (int sequence = 1; sequence <= 22; sequence++) {
            storage.setSerialNumber(new SerialNumber(1, sequence));
        }
        final List<SerialNumber> history = storage.getSerialNumberHistory();
        assertEquals(20, history.size());
        // Entry 0 is the original, sequence 1.
        assertEquals(1, history.get(0).getSequenceNumber());
        // Entry 1 is sequence 4: numbers 2 and 3 were dropped, leaving 4 to 22, the 19 newest.
        assertEquals(4, history.get(1).getSequenceNumber());
        assertEquals(22, storage.getSerialNumber().getSequenceNumber());
    }

    @Test
    void grubVariablesAreSetReadAndUnsetByExactName() throws Exception {
        final GrubEnvironment environment = new GrubEnvironment(createGrubEnv(dir.resolve("env")).toString());
        // foobar begins with foo, which the lookup below must not mistake for foo.
        assertTrue(environment.setProperty("foobar", "long"));
        assertNull(environment.getProperty("foo"));
        // A value containing = and a space survives the round trip unchanged.
        assertTrue(environment.setProperty("foo", "a=b c"));
        assertEquals("a=b c", environment.getProperty("foo"));
        assertEquals("long", environment.getProperty("foobar"));

        // Clearing foo leaves foobar untouched.
        assertTrue(environment.clearProperty("foo"));
        assertNull(environment.getProperty("foo"));
        assertEquals("long", environment.getProperty("foobar"));
    }

    @Test
    void failingGrubEditenvIsReportedAsFalseOrThrown() throws Exception {
        // A file that does not exist is refused as soon as the wrapper is built.
        assertThrows(IllegalArgumentException.class, () -> new GrubEnvironment(dir.resolve("missing").toString()));

        // An empty file is not a valid environment block, so grub-editenv fails on it.
        final GrubEnvironment corrupt = new GrubEnvironment(Files.createFile(dir.resolve("empty")).toString());
        assertFalse(corrupt.setProperty("key", "value"));
        assertThrows(UncheckedIOException.class, () -> corrupt.getProperty("key"));
        assertFalse(corrupt.clearProperty("key"));
        // a history that cannot be read is not taken for an empty one and overwritten
        assertThrows(UncheckedIOException.class, () -> new SerialNumberStorage(corrupt).setSerialNumber(new SerialNumber(1, 1)));
    }

    /**
     * The code calls fw_printenv/fw_setenv without -c, so the tools read only /etc/fw_env.config, which tests do not
     * write: without it the tools fail, and that is the path tested here.
     */
    @Test
    void uBootEnvironmentReportsAFailingTool() {
        // Skipped when the config file exists, because the failing path is then not reached.
        Assumptions.assumeFalse(Files.exists(Paths.get("/etc/fw_env.config")));
        final UBootEnvironment environment = new UBootEnvironment();
        assertFalse(environment.setProperty("serialno", "0001.000001"));
        assertThrows(UncheckedIOException.class, () -> environment.getProperty("serialno"));
        assertFalse(environment.clearProperty("serialno"));
        // Reading the history also goes through the failing tool, and it throws.
        assertThrows(UncheckedIOException.class, () -> new SerialNumberStorage(environment).getSerialNumberHistory());
    }
}

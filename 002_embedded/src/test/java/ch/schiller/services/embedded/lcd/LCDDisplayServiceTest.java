/*
 * Tests LCDDisplayService's brightness stepping against files in a temporary folder, and the
 * FileValueReader and IntegerWriter helpers underneath it.
 */
package ch.schiller.services.embedded.lcd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.schiller.services.embedded.FileValueReader;
import ch.schiller.services.embedded.IntegerWriter;

import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LCDDisplayServiceTest {

    @TempDir
    Path dir;

    /** The brightness steps between the minimum and the maximum file's value, written to the brightness file. */
    @Test
    void brightnessStepsAreWrittenWithinTheLimits() throws Exception {
        final Path brightness = Files.writeString(dir.resolve("brightness"), "95\n");
        // A minimum of 10 and a step of 40, as the trace below shows: 95 rises to the maximum
        // file's 100, then falls 100, 60, 20, and is clamped at 10.
        final LCDDisplayService display = new LCDDisplayService(10, 40, brightness,
                Files.writeString(dir.resolve("max_brightness"), "100\n"));
        final List<String> written = new ArrayList<>();
        display.increaseBrightness();
        written.add(Files.readString(brightness));
        for (int step = 0; step < 4; step++) {
            display.decreaseBrightness();
            written.add(Files.readString(brightness));
        }
        // Values are written without a trailing newline, and a step that would pass a limit stops
        // at that limit.
        assertEquals(List.of("100", "60", "20", "10", "10"), written);
        // At the minimum, canDecrease turns false.
        assertEquals(List.of(10, 100, false), List.of(display.brightnessProperty().get(),
                display.maxBrightnessProperty().get(), display.canDecreaseProperty().get()));
    }

    /** The reader rereads a file changed in place and keeps digits only; a missing file is no value, a full buffer an error. */
    @Test
    void valueFilesAreRereadAndWritten() throws Exception {
        final Path file = dir.resolve("value");
        try (FileValueReader<Integer> reader = FileValueReader.newIntegerReader(file)) {
            // A missing file gives an empty Optional from readOptionalValue, but readValue throws.
            assertEquals(Optional.empty(), reader.readOptionalValue());
            assertThrows(NoSuchFileException.class, reader::readValue);
            new IntegerWriter(file).writeInt(1234);
            // The same reader sees the value that was written after it was opened.
            assertEquals(1234, reader.readValue());
            Files.writeString(file, "7 mV\n");
            // The non-digit characters are dropped, so "7 mV" reads as 7.
            assertEquals(Optional.of(7), reader.readOptionalValue());
            Files.writeString(file, "1234567890123456");
            // Sixteen digits fill the reader's buffer and make it throw rather than return a
            // value.
            assertThrows(UnsupportedOperationException.class, reader::readValue);
        }
        // Writing into a folder that does not exist returns false instead of throwing.
        assertFalse(new IntegerWriter(dir.resolve("missing/value")).writeInt(1));
    }
}

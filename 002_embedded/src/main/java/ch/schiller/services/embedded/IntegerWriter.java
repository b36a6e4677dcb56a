/*
 * Writes an int as ASCII decimal text without a newline, replacing the file's previous content, so
 * 42 becomes the two bytes "42"; an IOException is logged and reported as false instead of thrown.
 */
package ch.schiller.services.embedded;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntegerWriter {
    
    private static final Logger LOG = LoggerFactory.getLogger(IntegerWriter.class);
    private final Path pathToValueFile;
    
    public IntegerWriter(final Path pathToValueFile) {
        this.pathToValueFile = pathToValueFile;
    }
    
    public boolean writeInt(final int value) {
        // newOutputStream with no options creates the file if needed and truncates it first.
        try (OutputStream output = Files.newOutputStream(pathToValueFile)) {
            final String valueString = String.valueOf(value);
            output.write(valueString.getBytes(StandardCharsets.US_ASCII));
            output.flush();
            return true;
        } catch (final IOException ex) {
            LOG.error("Error while writing to file output {}", pathToValueFile, ex);
            return false;
        }
    }

}

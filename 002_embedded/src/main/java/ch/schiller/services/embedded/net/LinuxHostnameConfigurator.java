/*
 * Writes a hostname to /etc/hostname as US-ASCII, replacing the old content. Blank names are
 * rejected with IllegalArgumentException, while I/O failures are only logged, so the caller is not
 * told about them.
 */
package ch.schiller.services.embedded.net;

import ch.schiller.commons.Strings;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LinuxHostnameConfigurator {
	private static final Logger LOG = LoggerFactory.getLogger(LinuxHostnameConfigurator.class);
	private static final Path HOSTNAME_FILE = Paths.get("/etc/hostname");

	public void storeHostname(final String hostname) {
		LOG.info("Update hostname to {}", hostname);
		if (Strings.isBlank(hostname)) {
			throw new IllegalArgumentException("Blank hostname not allowed");
		}
		// Without CREATE among the options, a missing /etc/hostname yields a NoSuchFileException,
		// which goes to the log like any other IOException. The name is written without a trailing
		// newline.
		try (final Writer writer = Files.newBufferedWriter(HOSTNAME_FILE, StandardCharsets.US_ASCII,
				StandardOpenOption.TRUNCATE_EXISTING)) {
			writer.write(hostname);
		} catch (final IOException ex) {
			LOG.error("Error while writing hostname {} to file {}", hostname, HOSTNAME_FILE, ex);
		}
	}
}

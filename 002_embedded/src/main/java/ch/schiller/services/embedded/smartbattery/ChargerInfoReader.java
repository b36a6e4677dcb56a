package ch.schiller.services.embedded.smartbattery;

import ch.schiller.commons.io.IOUtils;
import ch.schiller.services.embedded.FileValueReader;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/**
 * Reads the charger attributes, each from its own file below one root directory, and owns the four
 * file readers until closed.
 */
public class ChargerInfoReader implements Closeable {

    private static final String STATUS_PATH = "status";
    private static final String PRESENT_PATH = "present";
    private static final String ONLINE_PATH = "online";
    private static final String HEALTH_PATH = "health";

    private final Path chargerRootPath;
    private final FileValueReader<String> statusReader;
    private final FileValueReader<Boolean> presentReader;
    private final FileValueReader<Boolean> onlineReader;
    private final FileValueReader<String> healthReader;


    public ChargerInfoReader(final Path chargerRootPath) {
        this.chargerRootPath = chargerRootPath;
        // Status and health are read as strings with a limit of 16 passed to the reader.
        this.statusReader = FileValueReader.newStringReader(chargerRootPath.resolve(STATUS_PATH), 16);
        this.presentReader = FileValueReader.newBooleanReader(chargerRootPath.resolve(PRESENT_PATH));
        this.onlineReader = FileValueReader.newBooleanReader(chargerRootPath.resolve(ONLINE_PATH));
        this.healthReader = FileValueReader.newStringReader(chargerRootPath.resolve(HEALTH_PATH), 16);
    }

    /**
     * Reads the general charging state. This method returns the charging state or an empty value if the charger does not expose the state.
     *
     * @return The current charging state or an empty value if it is not available
     */
    public Optional<String> readStatus() throws IOException {
        return this.statusReader.readOptionalValue();
    }

    /**
     * Returns whether a battery is currently present.
     */
    public boolean isBatteryPresent() throws IOException {
        // A missing presence file counts as no battery instead of an error.
        return this.presentReader.readOptionalValue().orElse(false);
    }

    /**
     * Returns whether mains is currently present.
     */
    public boolean isMainsPresent() throws IOException {
        // A missing online file counts as no mains, so callers never have to handle an absent
        // value.
        return this.onlineReader.readOptionalValue().orElse(false);
    }

    /**
     * Reads and returns all available information about the charging status and battery. This method returns null if this system has no charger.
     *
     * @return The charger info or null if this system has no charger
     */
    public ChargerInfo readChargerInfo() throws IOException {
        // The info object is built before the existence check, so on a missing root it is simply
        // discarded.
        final ChargerInfo info = new ChargerInfo();
        // No charger directory means this system has no charger, reported as null instead of an
        // exception.
        if (!Files.exists(this.chargerRootPath)) {
            return null;
        }

        // Unlike the single-value methods, these use readValue, so a missing attribute file under
        // an existing root is left to the reader's own handling.
        info.setStatus(this.statusReader.readValue());
        info.setPresent(this.presentReader.readValue());
        info.setOnline(this.onlineReader.readValue());
        info.setHealth(this.healthReader.readValue());
        return info;
    }

    @Override
    public void close() {
        // Each reader is closed separately so one failing close does not keep the others open.
        IOUtils.closeQuietly(this.statusReader);
        IOUtils.closeQuietly(this.presentReader);
        IOUtils.closeQuietly(this.onlineReader);
        IOUtils.closeQuietly(this.healthReader);
    }

}

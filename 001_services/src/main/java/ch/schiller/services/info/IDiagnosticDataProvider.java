package ch.schiller.services.info;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;

/**
 * The interface for components that collect diagnostic data that shall be exported and given to the support team.
 */
@FunctionalInterface
public interface IDiagnosticDataProvider {

    /**
     * Exports all collected data into the given export directory.
     *
     * @param exportDirectory The directory (or file system) where the collected data shall be placed.
     * @return The paths where the collected data was placed starting from the export directory.
     * @throws IOException if the data could not be written.
     */
    Set<Path> exportData(Path exportDirectory) throws IOException;
}

/*
 * Records each executed migration script as an empty marker file in one directory, named after the
 * script's ordering value, and answers whether a script ran by checking whether that file exists.
 */
package ch.schiller.services.migration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Implementation which stores executed migration scripts on the file system
 */
public final class FSMigrationLog implements IMigrationLog {
    private final Path migrationLogPath;

    public FSMigrationLog(Path migrationLogPath) throws IOException {
        this.migrationLogPath = migrationLogPath;
        Files.createDirectories(migrationLogPath);
    }

    @Override
    public boolean didMigrationScriptRun(IMigrationScript migrationScript) {
        return Files.exists(buildMigrationScriptFileName(migrationScript));
    }

    @Override
    public void markMigrationScriptAsRun(IMigrationScript migrationScript) {
        try {
            // This fails if the marker already exists, so marking the same script twice raises a
            // MigrationException that wraps the IOException.
            Files.createFile(buildMigrationScriptFileName(migrationScript));
        } catch (IOException ex) {
            throw new MigrationException("Error while creating migration script file", ex);
        }
    }

    private Path buildMigrationScriptFileName(IMigrationScript script) {
        // For an ordering value of 42 the marker is 42.migration inside the log directory; scripts
        // that share an ordering value would share one marker.
        return migrationLogPath.resolve(String.format("%d.migration", script.getOrderingValue()));
    }
}

package ch.schiller.services.migration;

import ch.schiller.commons.I18N;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Run all migration scripts for the current database / application version.
 * Important: {@link Migrator#migrate()} performs blocking operations which should
 * be executed on a worker thread rather than on the UI's.
 */
public class Migrator {
    private static final Logger LOG = LoggerFactory.getLogger(Migrator.class);

    private final List<IMigrationScript> migrationScripts;
    private final IMigrationLog migrationLog;
    private final Consumer<String> messageCallback;

    /**
     * When this migrator runs, it will filter and run all scripts in the correct order
     * @param migrationScripts All IMigrationScript objects to run
     * @param migrationLog Migration log which is used to keep track of already executed migration scripts to
     *                     make migrate() idempotent
     * @param messageCallback IMigrationScript can invoke the messageCallback with a message which describes
     *                        its progress; may be null
     */
    public Migrator(List<IMigrationScript> migrationScripts, IMigrationLog migrationLog,
                    Consumer<String> messageCallback) {
        // Duplicate ordering values throw here, because the log keys scripts by that value alone;
        // the list is copied so later changes by the caller have no effect.
        this.migrationScripts = new ArrayList<>(requireUnique(migrationScripts));
        // The message callback is deliberately not checked; null just suppresses progress
        // messages.
        this.migrationLog = Objects.requireNonNull(migrationLog, "migrationLog");
        this.messageCallback = messageCallback;
    }

    public void migrate() {
        final List<IMigrationScript> migrationsToRun = filterMigrationScriptsToRun();
        LOG.info("Running {} migration scripts", migrationsToRun.size());
        // Indices are 1-based for progress, e.g. the 2nd of 5 pending scripts reports 2 of 5.
        for (int migrationIdx=0; migrationIdx < migrationsToRun.size(); ++migrationIdx) {
            runMigration(migrationsToRun.get(migrationIdx), migrationIdx + 1, migrationsToRun.size());
        }
    }

    private static List<IMigrationScript> requireUnique(List<IMigrationScript> scripts) {
        // Counts distinct values only; e.g. values 1, 2, 2 give 2 against a size of 3 and fail.
        final long distinctCount = scripts.stream()
                .mapToLong(IMigrationScript::getOrderingValue)
                .distinct()
                .count();

        if (distinctCount != scripts.size()) {
            throw new MigrationException("Ordering values for migration scripts must be unique");
        }
        return scripts;
    }

    private List<IMigrationScript> filterMigrationScriptsToRun() {
        // Sorting happens before filtering so pending scripts still run lowest value first, even
        // when earlier ones are already logged.
        return migrationScripts.stream()
                .sorted(Comparator.comparingLong(IMigrationScript::getOrderingValue))
                .filter(script -> !migrationLog.didMigrationScriptRun(script))
                .collect(Collectors.toList());
    }

    private void runMigration(IMigrationScript script, int current, int overall) {
        LOG.info("Running migration {} ({})", script.getMigrationDisplayName(), script.getOrderingValue());
        // A script is marked only after migrate returns; if it throws, it stays unmarked, later
        // scripts do not run, and the next migrate retries it.
        script.migrate(s -> updateMessage(script, current, overall, s));
        migrationLog.markMigrationScriptAsRun(script);
    }

    private void updateMessage(IMigrationScript script, int current, int overall, String message) {
        // Without a callback the message is not even translated.
        if (messageCallback != null) {
            final String fullMessage = I18N.translate(
                    Migrator.class,
                    "Migrator.MigrateMessge.Text",
                    current,
                    overall,
                    script.getMigrationDisplayName(),
                    message
            );
            messageCallback.accept(fullMessage);
        }
    }
}

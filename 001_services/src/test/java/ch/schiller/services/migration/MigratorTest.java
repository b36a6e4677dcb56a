/*
 * Checks that Migrator runs scripts in ascending ordering value, records each finished one in a
 * file log under a temporary folder, skips logged ones on later runs and stops at the first
 * failing script. Scripts are stubs from script(): each sends one message, then either throws the
 * failure it was given or appends its ordering value to ran.
 */
package ch.schiller.services.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MigratorTest {

    /**
     * Several Migrator and FSMigrationLog instances in one test share this folder, so a new log
     * sees what earlier runs recorded.
     */
    @TempDir
    Path logDir;

    private final List<Long> ran = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();

    /**
     * A null failure makes the script succeed.
     */
    private IMigrationScript script(final long orderingValue, final RuntimeException failure) {
        return new IMigrationScript() {
            @Override
            public long getOrderingValue() {
                return orderingValue;
            }

            @Override
            public String getMigrationDisplayName() {
                return "script " + orderingValue;
            }

            @Override
            public void migrate(final Consumer<String> messageCallback) {
                messageCallback.accept("working");
                if (failure != null) {
                    throw failure;
                }
                ran.add(orderingValue);
            }
        };
    }

    @Test
    void runsPendingScriptsOnceLowestOrderingValueFirst() throws Exception {
        final List<IMigrationScript> scripts = List.of(script(30, null), script(10, null), script(20, null));

        new Migrator(scripts, new FSMigrationLog(logDir), messages::add).migrate();
        // Given in the order 30, 10, 20, the scripts run as 10, 20, 30. The three messages follow
        // that order, so the first names script 10.
        assertEquals(List.of(10L, 20L, 30L), ran);
        assertEquals(3, messages.size());
        assertTrue(messages.get(0).contains("script 10"), messages::toString);

        // A second run over the same folder, with a fresh log and a null callback, runs nothing
        // again. A finished script is recorded as a file named after its ordering value, such as
        // 20.migration.
        new Migrator(scripts, new FSMigrationLog(logDir), null).migrate();
        assertEquals(3, ran.size());
        assertTrue(logDir.resolve("20.migration").toFile().isFile());
    }

    @Test
    void failingScriptStopsTheRunAndIsRetriedNextTime() throws Exception {
        final FSMigrationLog log = new FSMigrationLog(logDir);
        final IllegalStateException failure = new IllegalStateException("broken");
        final Migrator failing = new Migrator(List.of(script(1, null), script(2, failure), script(3, null)), log, null);

        // The script's own exception comes out unwrapped (assertSame), and script 3 never runs, so
        // ran is [1].
        assertSame(failure, assertThrows(IllegalStateException.class, failing::migrate));
        assertEquals(List.of(1L), ran);

        new Migrator(List.of(script(1, null), script(2, null), script(3, null)), log, null).migrate();
        // Had script 1 run again, ran would read [1, 1, 2, 3]; the expected [1, 2, 3] shows that
        // only the failed and later scripts ran.
        assertEquals(List.of(1L, 2L, 3L), ran);

        // Marking an already logged script fails, and two scripts with the same ordering value are
        // rejected when the Migrator is built.
        assertThrows(MigrationException.class, () -> log.markMigrationScriptAsRun(script(1, null)));
        assertThrows(MigrationException.class, () -> new Migrator(List.of(script(4, null), script(4, null)), log, null));
    }
}

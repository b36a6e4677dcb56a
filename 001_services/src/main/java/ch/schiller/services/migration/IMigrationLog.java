package ch.schiller.services.migration;

/**
 * Interface to keep track of executed migration scripts
 */
public interface IMigrationLog {

    /**
     * Must return true for every script passed to markMigrationScriptAsRun, or Migrator reruns it.
     */
    boolean didMigrationScriptRun(IMigrationScript migrationScript);

    void markMigrationScriptAsRun(IMigrationScript migrationScript);

}

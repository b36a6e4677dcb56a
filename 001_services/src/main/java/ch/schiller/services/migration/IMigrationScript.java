package ch.schiller.services.migration;

import java.util.function.Consumer;

/**
 * An IMigrationScript object perform a migration from one version to the next.
 * Must be ordered by their {@link IMigrationScript#getOrderingValue()} and the
 * lowest value always runs first.
 * This means there must be a strict order so running IMigrationScript objects
 * twice will not cause them to double run which may result in data corruption.
 */
public interface IMigrationScript {

    /**
     * Return a numeric ordering value to describe the execution order
     * @return Any numeric value
     */
    long getOrderingValue();

    /**
     * The display name of the IMigrationScript
     * @return Display name
     */
    String getMigrationDisplayName();

    /**
     * Perform the migration action
     * @param messageCallback Function which is used to display progress information
     */
    void migrate(Consumer<String> messageCallback);
}

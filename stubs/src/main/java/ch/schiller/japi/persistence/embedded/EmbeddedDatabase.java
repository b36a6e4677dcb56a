// Stand-in for the maker's local database (ch.schiller.japi.persistence.embedded.EmbeddedDatabase): the device's own
// database, kept in memory for the run: one table per stored root entity, shared by all embedded services.
package ch.schiller.japi.persistence.embedded;

import ch.schiller.ecg.pdms.model.AuditMessage;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.WorkItem;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class EmbeddedDatabase {

    private static final List<EmbeddedTable<?>> TABLES = new CopyOnWriteArrayList<>();

    /** The patients with their visits and the visits' recordings. */
    public static final EmbeddedTable<Patient> PATIENTS = table(Patient::getId);
    public static final EmbeddedTable<AuditMessage> AUDIT_MESSAGES = table(AuditMessage::getId);
    /** The work list orders by job id; their visits are those of PATIENTS with the same id. */
    public static final EmbeddedTable<WorkItem> WORK_ITEMS = table(workItem -> Objects.toString(workItem.getJobId(), null));

    private EmbeddedDatabase() {
    }

    /** Empties all tables. */
    public static void clear() {
        TABLES.forEach(EmbeddedTable::clear);
    }

    private static <T extends Serializable> EmbeddedTable<T> table(final Function<T, String> idOf) {
        final EmbeddedTable<T> table = new EmbeddedTable<>(idOf);
        TABLES.add(table);
        return table;
    }
}

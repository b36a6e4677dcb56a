// Stand-in for the maker's local database (ch.schiller.japi.persistence.embedded.EmbeddedWorkItemService): the work
// list orders stored on the device, their visits and patients stored with the other patients.
package ch.schiller.japi.persistence.embedded;

import ch.schiller.ecg.pdms.model.EWorkItemState;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.ecg.pdms.model.WorkItem;
import ch.schiller.persistence.spi.IWorkItemService;
import ch.schiller.persistence.spi.criteria.Field;
import ch.schiller.persistence.spi.criteria.Query;
import ch.schiller.persistence.spi.criteria.SimpleCondition;

import java.util.List;
import java.util.Objects;

public class EmbeddedWorkItemService implements IWorkItemService {

    /** The work items the query asks for, each with its stored visit and patient. */
    public List<WorkItem> getWorkItemList(final Query<WorkItem> query) {
        return query.select(EmbeddedDatabase.WORK_ITEMS.select(Query.all(WorkItem.class)).stream().map(this::withStoredVisit));
    }

    @Override
    public WorkItem getWorkItemByJobId(final Long jobId) {
        return getWorkItemList(new Query<>(WorkItem.class, SimpleCondition.equals(new Field<>(null, WorkItem.class, "jobId"), jobId)))
                .stream().findFirst().orElse(null);
    }

    @Override
    public void updateWorkItemState(final String deviceId, final Long jobId, final EWorkItemState state) {
        EmbeddedDatabase.WORK_ITEMS.change(rows -> rows.stream()
                .filter(row -> Objects.equals(row.getJobId(), jobId) && Objects.equals(row.getDeviceId(), deviceId))
                .forEach(row -> row.setState(state)));
    }

    /** Stores the work item's own values in place of the stored one with its job id; its visit stays as stored. */
    public void updateWorkItem(final WorkItem workItem) {
        EmbeddedDatabase.WORK_ITEMS.store(workItem);
    }

    /** Stores a new work item with its visit, and its patient unless a patient with that id is stored. */
    public void storeWorkItemFull(final WorkItem workItem) {
        final WorkItem stored = EmbeddedTable.copy(workItem);
        final Visit visit = stored.getVisit();
        final Patient patient = visit.getPatient();
        EmbeddedDatabase.PATIENTS.change(patients -> {
            final Patient storedPatient = patients.stream().filter(p -> Objects.equals(p.getId(), patient.getId()))
                    .findFirst().orElse(patient);
            if (storedPatient == patient) {
                patients.add(patient);
            }
            if (storedPatient.getVisitByUUID(visit.getId()) == null) {
                visit.setPatient(storedPatient);
                storedPatient.getVisits().add(visit);
            }
        });
        EmbeddedDatabase.WORK_ITEMS.store(stored);
    }

    /** Deletes the work item; its visit and patient stay. */
    public void deleteWorkItem(final WorkItem workItem) {
        EmbeddedDatabase.WORK_ITEMS.delete(Objects.toString(workItem.getJobId(), null));
    }

    private WorkItem withStoredVisit(final WorkItem workItem) {
        final String visitId = workItem.getVisit() == null ? null : workItem.getVisit().getId();
        EmbeddedDatabase.PATIENTS.select(new Query<>(Visit.class, SimpleCondition.equals(new Field<>(null, Visit.class, "id"), visitId)),
                patient -> patient.getVisits().stream()).stream().findFirst().ifPresent(workItem::setVisit);
        return workItem;
    }
}

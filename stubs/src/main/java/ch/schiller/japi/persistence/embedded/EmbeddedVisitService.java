// Stand-in for the maker's local database (ch.schiller.japi.persistence.embedded.EmbeddedVisitService): the visits of
// the patients stored on the device.
package ch.schiller.japi.persistence.embedded;

import ch.schiller.ecg.pdms.model.Visit;

public class EmbeddedVisitService {

    /** Stores the visit's own values in place of the stored visit with its id; the stored patient and recordings stay. */
    public void updateVisit(final Visit visit) {
        final Visit stored = EmbeddedTable.copy(visit);
        stored.getRecordings().clear();
        EmbeddedDatabase.PATIENTS.change(patients -> patients.forEach(patient -> {
            final Visit old = patient.getVisitByUUID(visit.getId());
            if (old != null) {
                stored.setPatient(patient);
                stored.getRecordings().addAll(old.getRecordings());
                stored.getRecordings().forEach(recording -> recording.setVisit(stored));
                patient.getVisits().set(patient.getVisits().indexOf(old), stored);
            }
        }));
    }
}

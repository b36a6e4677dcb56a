// Stand-in for the maker's local database (ch.schiller.japi.persistence.embedded.EmbeddedPatientService): the patients
// stored on the device with their visits and recordings.
package ch.schiller.japi.persistence.embedded;

import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.persistence.spi.IPatientService;

import java.util.Objects;

public class EmbeddedPatientService implements IPatientService {

    @Override
    public Patient getPatientByUID(final String id) {
        return EmbeddedDatabase.PATIENTS.get(id);
    }

    @Override
    public void deletePatient(final Patient patient) {
        EmbeddedDatabase.PATIENTS.delete(patient.getId());
    }

    /** Stores the patient's own values in place of the stored patient with its id; the stored visits stay. */
    public void updatePatient(final Patient patient) {
        final Patient stored = EmbeddedTable.copy(patient);
        stored.getVisits().clear();
        EmbeddedDatabase.PATIENTS.change(patients -> patients.replaceAll(old -> {
            if (!Objects.equals(old.getId(), patient.getId())) {
                return old;
            }
            stored.getVisits().addAll(old.getVisits());
            stored.getVisits().forEach(visit -> visit.setPatient(stored));
            return stored;
        }));
    }
}

// Stand-in for the maker's persistence SPI (ch.schiller.persistence.spi.IPatientService): the stored patients with
// their visits and recordings.
package ch.schiller.persistence.spi;

import ch.schiller.ecg.pdms.model.Patient;

public interface IPatientService {

    /** The patient with the unique id of the stored entry, null when there is none. */
    Patient getPatientByUID(String id);

    /** Deletes the patient with its visits and recordings. */
    void deletePatient(Patient patient);
}

// Stand-in for the maker's persistence library (ch.schiller.persistence.semaserver.SemaServerPdqService): patient
// demographics queries (PDQ) on the data server.
package ch.schiller.persistence.semaserver;

import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Visit;

public class SemaServerPdqService {

    /** The patient with the patient number, null when the server knows none. */
    public Patient executePDQByPatientID(final String patientId) {
        return SemaServerCall.call(Patient.class, "pdq/patient", patientId);
    }

    /** The visit with the visit number and its patient, null when the server knows none. */
    public Visit executePDQByVisitID(final String visitId) {
        return SemaServerCall.call(Visit.class, "pdq/visit", visitId);
    }
}

// Stand-in for the maker's data model (ch.schiller.ecg.pdms.dto.v1.PatientItemDTO): the patient and visit information
// sent to the server with a recording file.
package ch.schiller.ecg.pdms.dto.v1;

import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;

import java.io.Serializable;

public class PatientItemDTO implements Serializable {

    private final String patientId;
    private final String visitId;

    /** Takes the ids from the recording's visit and the visit's patient. */
    public PatientItemDTO(final Recording recording) {
        final Patient patient = recording.getVisit().getPatient();
        this.patientId = patient.getPatientId();
        this.visitId = recording.getVisit().getVisitId();
    }

    public String getPatientId() {
        return patientId;
    }

    public String getVisitId() {
        return visitId;
    }
}

// Stand-in for the maker's data model (ch.schiller.ecg.pdms.dto.v1.PatientItemDTO): the patient and visit information
// sent to the server with a recording file.
package ch.schiller.ecg.pdms.dto.v1;

import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;

import java.io.Serializable;
import java.time.LocalDate;

public class PatientItemDTO implements Serializable {

    private final String patientId;
    private final String firstname;
    private final String lastname;
    private final LocalDate birthDate;
    private final String visitId;
    private final Long jobId;

    /** Takes the information from the recording, its visit and the visit's patient. */
    public PatientItemDTO(final Recording recording) {
        final Patient patient = recording.getVisit().getPatient();
        this.patientId = patient.getPatientId();
        this.firstname = patient.getFirstname();
        this.lastname = patient.getLastname();
        this.birthDate = patient.getBirthDate();
        this.visitId = recording.getVisit().getVisitId();
        this.jobId = recording.getJobId();
    }

    public String getPatientId() {
        return patientId;
    }

    public String getVisitId() {
        return visitId;
    }
}

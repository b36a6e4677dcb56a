// Stand-in for the maker's data model (ch.schiller.ecg.pdms.model.Patient): a patient with its visits.
package ch.schiller.ecg.pdms.model;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Patient implements Serializable {

    /** The unique id of the stored entry. */
    private String id;
    /** The patient number of the hospital. */
    private String patientId;
    private String alternatePatientId;
    private String firstname;
    private String lastname;
    private LocalDate birthDate;
    /** When the patient's values were last changed. */
    private ZonedDateTime lastUpdate;
    private final List<Visit> visits = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(final String patientId) {
        this.patientId = patientId;
    }

    public String getAlternatePatientId() {
        return alternatePatientId;
    }

    public void setAlternatePatientId(final String alternatePatientId) {
        this.alternatePatientId = alternatePatientId;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(final String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(final String lastname) {
        this.lastname = lastname;
    }

    public LocalDate getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(final LocalDate birthDate) {
        this.birthDate = birthDate;
    }

    public ZonedDateTime getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(final ZonedDateTime lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    /** The live list of visits; a visit added here should name this patient. */
    public List<Visit> getVisits() {
        return visits;
    }

    /** The visit with the unique id of the stored entry, null when the patient has none. */
    public Visit getVisitByUUID(final String id) {
        return visits.stream().filter(v -> id != null && id.equals(v.getId())).findFirst().orElse(null);
    }

    /** True when the patients' own values are equal (the stored id and the visits are not compared). */
    public boolean equalsShallow(final Patient other) {
        return other != null && Objects.equals(patientId, other.patientId)
                && Objects.equals(alternatePatientId, other.alternatePatientId)
                && Objects.equals(firstname, other.firstname) && Objects.equals(lastname, other.lastname)
                && Objects.equals(birthDate, other.birthDate) && Objects.equals(lastUpdate, other.lastUpdate);
    }
}

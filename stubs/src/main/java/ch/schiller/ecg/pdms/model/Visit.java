// Stand-in for the maker's data model (ch.schiller.ecg.pdms.model.Visit): a visit of a patient with its recordings.
package ch.schiller.ecg.pdms.model;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Visit implements Serializable {

    /** The unique id of the stored entry. */
    private String id;
    /** The visit number of the hospital. */
    private String visitId;
    private Patient patient;
    private ZonedDateTime startTime;
    private ZonedDateTime endTime;
    private final List<Recording> recordings = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getVisitId() {
        return visitId;
    }

    public void setVisitId(final String visitId) {
        this.visitId = visitId;
    }

    public Patient getPatient() {
        return patient;
    }

    public void setPatient(final Patient patient) {
        this.patient = patient;
    }

    public ZonedDateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(final ZonedDateTime startTime) {
        this.startTime = startTime;
    }

    public ZonedDateTime getEndTime() {
        return endTime;
    }

    public void setEndTime(final ZonedDateTime endTime) {
        this.endTime = endTime;
    }

    /** The live list of recordings; a recording added here should name this visit. */
    public List<Recording> getRecordings() {
        return recordings;
    }

    /** True when the visits' own values are equal (the stored id, patient and recordings are not compared). */
    public boolean equalsShallow(final Visit other) {
        return other != null && Objects.equals(visitId, other.visitId) && Objects.equals(startTime, other.startTime)
                && Objects.equals(endTime, other.endTime);
    }
}

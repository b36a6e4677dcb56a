// Stand-in for the maker's data model (ch.schiller.ecg.pdms.model.Patient): a patient.
package ch.schiller.ecg.pdms.model;

public class Patient {
}

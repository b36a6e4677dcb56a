/*
 * The kinds of patient data query: by patient id, by visit id, or none.
 */
package ch.schiller.services.pdq;

public enum EPDQMode {

    PDQByPatientId,
    PDQByVisitId,
    None;
}

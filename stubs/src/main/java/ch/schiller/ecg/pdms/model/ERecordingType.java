// Stand-in for the maker's data model (ch.schiller.ecg.pdms.model.ERecordingType): the kind of examination recorded.
package ch.schiller.ecg.pdms.model;

public enum ERecordingType {
    Unknown, RestingECG, RestingRhythm, ExerciseECG, SaECG, Spirometry
}

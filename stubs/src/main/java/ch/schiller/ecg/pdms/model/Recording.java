// Stand-in for the maker's data model (ch.schiller.ecg.pdms.model.Recording): a stored recording.
package ch.schiller.ecg.pdms.model;

public class Recording {
}

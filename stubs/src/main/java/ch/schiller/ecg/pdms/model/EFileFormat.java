// Stand-in for the maker's data model (ch.schiller.ecg.pdms.model.EFileFormat): the format of a recording file.
package ch.schiller.ecg.pdms.model;

public enum EFileFormat {
    /** The maker's own recording file format. */
    SEMA3
}

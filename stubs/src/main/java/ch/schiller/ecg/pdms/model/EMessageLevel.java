// Stand-in for the maker's data model (ch.schiller.ecg.pdms.model.EMessageLevel): how important an audit message is.
package ch.schiller.ecg.pdms.model;

public enum EMessageLevel {
    Info, Warning, Error
}

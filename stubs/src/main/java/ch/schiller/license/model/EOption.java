// Stand-in for the maker's licence model (ch.schiller.license.model.EOption): the options a licence can grant.
package ch.schiller.license.model;

public enum EOption {
    INTERPRETATION,
    PDQ,
    WORKLIST
}

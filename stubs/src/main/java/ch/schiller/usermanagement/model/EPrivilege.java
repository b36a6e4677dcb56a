// Stand-in for the maker's user management model (ch.schiller.usermanagement.model.EPrivilege): what a user may do.
package ch.schiller.usermanagement.model;

public enum EPrivilege {
    AdjustSystemSettings,
    DoRecording,
    DoAnalysis,
    EditRecording,
    EditInterpretation,
    ValidateInterpretation;

    /** The permission key the security framework checks. */
    public String getKeyName() {
        return name();
    }
}

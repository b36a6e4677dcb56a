// Stand-in for the maker's user management model (ch.schiller.usermanagement.model.EUserState): whether a user may log in.
package ch.schiller.usermanagement.model;

public enum EUserState {
    Enabled,
    Disabled
}

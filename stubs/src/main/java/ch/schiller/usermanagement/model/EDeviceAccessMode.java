// Stand-in for the maker's user management model (ch.schiller.usermanagement.model.EDeviceAccessMode): how users of the
// device are checked (not at all, device password, local user database, server).
package ch.schiller.usermanagement.model;

public enum EDeviceAccessMode {
    None,
    Basic,
    Local,
    SchillerServer
}

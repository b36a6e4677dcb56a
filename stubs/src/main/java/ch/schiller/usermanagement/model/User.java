// Stand-in for the maker's user management model (ch.schiller.usermanagement.model.User): a user with the hash of the
// password, state, privileges and master department.
package ch.schiller.usermanagement.model;

import java.io.Serializable;
import java.util.Set;

public class User implements Serializable {

    private final String username;
    /** The salted hash of the password (ch.schiller.commons.codec.PasswordUtils). */
    private final String password;
    /** The name shown for the user. */
    private final String userinfo;
    private final EUserState userState;
    private final Set<EPrivilege> privileges;
    private final Department masterDepartment;

    public User(final String username, final String password, final String userinfo, final EUserState userState,
                final Set<EPrivilege> privileges, final Department masterDepartment) {
        this.username = username;
        this.password = password;
        this.userinfo = userinfo;
        this.userState = userState;
        this.privileges = privileges;
        this.masterDepartment = masterDepartment;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getUserinfo() {
        return userinfo;
    }

    public EUserState getUserState() {
        return userState;
    }

    public Set<EPrivilege> getPrivileges() {
        return privileges;
    }

    public Department getMasterDepartment() {
        return masterDepartment;
    }
}

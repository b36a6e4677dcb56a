// Stand-in for the maker's user management DTO (ch.schiller.usermanagement.dto.v1.UserDTO): the user the server sends
// back on a login.
package ch.schiller.usermanagement.dto.v1;

import ch.schiller.usermanagement.model.User;

import java.io.Serializable;

public class UserDTO implements Serializable {

    private final User user;

    public UserDTO(final User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}

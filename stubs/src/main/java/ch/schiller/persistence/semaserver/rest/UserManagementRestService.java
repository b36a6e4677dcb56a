// Stand-in for the maker's persistence library (ch.schiller.persistence.semaserver.rest.UserManagementRestService): user
// logins checked by the data server.
package ch.schiller.persistence.semaserver.rest;

import ch.schiller.persistence.semaserver.SemaServerCall;
import ch.schiller.usermanagement.dto.v1.UserDTO;

public class UserManagementRestService {

    /**
     * The server's user with the credentials, or null when it refuses them.
     *
     * @throws ch.schiller.persistence.spi.exceptions.PersistenceException when the call fails
     */
    public UserDTO loginUser(final String username, final String password) {
        return SemaServerCall.call(UserDTO.class, "usermanagement/login", username, password);
    }
}

// Stand-in for the maker's local database (ch.schiller.japi.persistence.embedded.EmbeddedUserManagementService): the
// users of the device, kept in memory.
package ch.schiller.japi.persistence.embedded;

import ch.schiller.usermanagement.model.User;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EmbeddedUserManagementService {

    private final Map<String, User> users = new ConcurrentHashMap<>();

    /** Stores the user, replacing one with the same username. */
    public void saveUser(final User user) {
        users.put(user.getUsername(), user);
    }

    /** The stored user with the username, or null. */
    public User getUserByUsername(final String username) {
        return username == null ? null : users.get(username);
    }
}

// Stand-in for the maker's security library (ch.schiller.security.simple.data.AuthorizationInfo): the permission keys
// a realm granted a user.
package ch.schiller.security.simple.data;

import java.util.Set;

public class AuthorizationInfo {

    private final String principal;
    private final Set<String> permissions;

    public AuthorizationInfo(final String principal, final Set<String> permissions) {
        this.principal = principal;
        this.permissions = Set.copyOf(permissions);
    }

    public String getPrincipal() {
        return principal;
    }

    public Set<String> getPermissions() {
        return permissions;
    }
}

// Stand-in for the maker's security library (ch.schiller.security.simple.realm.AbstractRealm): a realm that checks each
// kind of token in its own method and caches the permissions of the users it let in.
package ch.schiller.security.simple.realm;

import ch.schiller.security.simple.data.AuthenticationInfo;
import ch.schiller.security.simple.data.AuthorizationInfo;
import ch.schiller.security.simple.data.EAuthenticationMode;
import ch.schiller.security.simple.data.IAuthenticationToken;
import ch.schiller.security.simple.data.SSOToken;
import ch.schiller.security.simple.data.UsernamePasswordToken;
import ch.schiller.usermanagement.model.EPrivilege;
import ch.schiller.usermanagement.model.User;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public abstract class AbstractRealm implements IRealm {

    private final String name;
    private final int priority;
    private final Map<String, AuthorizationInfo> authorizationCache = new ConcurrentHashMap<>();

    protected AbstractRealm(final String name, final int priority) {
        this.name = name;
        this.priority = priority;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public AuthenticationInfo getAuthenticationInfo(final IAuthenticationToken token) {
        if (token instanceof UsernamePasswordToken) {
            return getAuthenticationInfo((UsernamePasswordToken) token);
        }
        if (token instanceof SSOToken) {
            return getAuthenticationInfo((SSOToken) token);
        }
        return null;
    }

    @Override
    public AuthorizationInfo getAuthorizationInfo(final String principal) {
        return principal == null ? null : authorizationCache.get(principal);
    }

    protected abstract AuthenticationInfo getAuthenticationInfo(UsernamePasswordToken token);

    protected abstract AuthenticationInfo getAuthenticationInfo(SSOToken token);

    /** Keeps the permissions of a user let in, replacing earlier ones of the same user. */
    protected void initAuthorizationCache(final AuthorizationInfo authorizationInfo) {
        authorizationCache.put(authorizationInfo.getPrincipal(), authorizationInfo);
    }

    /** The user's privileges as permission keys. */
    protected AuthorizationInfo createAuthorizationInfo(final User user) {
        return new AuthorizationInfo(user.getUsername(),
                user.getPrivileges().stream().map(EPrivilege::getKeyName).collect(Collectors.toSet()));
    }

    protected AuthenticationInfo createAuthenticationInfo(final UsernamePasswordToken token, final String userName,
                                                          final String institute, final String department) {
        return new AuthenticationInfo(token.getPrincipal(), name, userName, institute, department,
                EAuthenticationMode.UsernamePassword, null);
    }
}

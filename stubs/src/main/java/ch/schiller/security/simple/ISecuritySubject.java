// Stand-in for the maker's security library (ch.schiller.security.simple.ISecuritySubject): the user working on the
// device, logged in, locked and checked by a security manager.
package ch.schiller.security.simple;

import ch.schiller.security.simple.data.IAuthenticationToken;
import ch.schiller.security.simple.exception.AuthenticationException;
import ch.schiller.security.simple.exception.AuthorizationException;
import ch.schiller.usermanagement.model.EPrivilege;

import java.util.Set;

public interface ISecuritySubject {

    void login(IAuthenticationToken token) throws AuthenticationException;

    boolean logout();

    boolean lock();

    void unlock(IAuthenticationToken token) throws AuthenticationException;

    boolean isAuthenticated();

    boolean isLocked();

    /** The logged in user's name. */
    String getPrincipal();

    /** The name shown for the logged in user. */
    String getName();

    String getInstitute();

    String getDepartment();

    Set<String> getRoles();

    boolean hasRoles(String... roles);

    void checkRoles(String... roles) throws AuthorizationException;

    boolean hasPermissions(String... permissions);

    boolean hasPermissions(EPrivilege... permissions);

    void checkPermissions(String... permissions) throws AuthorizationException;

    void checkPermissions(EPrivilege... permissions) throws AuthorizationException;
}

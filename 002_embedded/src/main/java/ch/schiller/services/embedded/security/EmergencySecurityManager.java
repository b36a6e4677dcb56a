/*
 * Grants a single fixed emergency identity whose only permission is the recording privilege. login
 * accepts any token once requestCanLogin allows it and marks the SecurityState authenticated.
 * logout reverts the state, with pre-logout and logout notifications around the change.
 * hasPermissions checks requested keys against a one-entry list. getRoles returns an empty set,
 * lock throws when requestCanLock allows it, and unlock, checkPermissions, hasRoles and checkRoles
 * always throw UnsupportedOperationException.
 */
package ch.schiller.services.embedded.security;

import ch.schiller.security.simple.data.AuthenticationInfo;
import ch.schiller.security.simple.data.EAuthenticationMode;
import ch.schiller.security.simple.data.IAuthenticationToken;
import ch.schiller.security.simple.data.SecurityState;
import ch.schiller.security.simple.exception.AuthenticationException;
import ch.schiller.security.simple.exception.AuthorizationException;
import ch.schiller.security.simple.manager.AbstractSecurityManager;
import ch.schiller.usermanagement.model.EPrivilege;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A SecurityManager supporting only emergency user with degraded functionality
 */
public class EmergencySecurityManager extends AbstractSecurityManager {
    
    /**
     * Immutable one-element list, so any permission key other than the recording privilege's key
     * name is denied.
     */
    private static final List<String> GRANTED_PRIVILEGES = Collections.singletonList(EPrivilege.DoRecording.getKeyName());

    @Override
    public AuthenticationInfo login(SecurityState securityState, IAuthenticationToken authenticationToken) throws AuthenticationException {
        // The token is never inspected: once requestCanLogin permits, every caller becomes the
        // same emergency user. A refusal yields null, not an exception.
        if (!requestCanLogin()) {
            return null;
        }
        // Username and display name are both the literal "emergency user". The other fields are
        // null, and the mode is reported as UsernamePassword.
        final AuthenticationInfo authenticationInfo = new AuthenticationInfo("emergency user", null,
                "emergency user", null, null, EAuthenticationMode.UsernamePassword, null);
        
        // The state is marked authenticated before success listeners are notified, so they run
        // after the login has taken effect.
        securityState.setAsAuthenticated(authenticationInfo);
        notifySuccess(authenticationInfo);
        return authenticationInfo;
    }
 
    @Override
    public boolean logout(SecurityState securityState) {
        if (securityState == null) {
            throw new IllegalArgumentException("SecuritySubject method argument cannot be null.");
        }
        // Pre-logout and logout listeners get the principal read while the state is still
        // authenticated.
        if (requestCanLogout(securityState.getPrincipal())) {
            // The principal is captured before setAsUnauthenticated so the same value reaches
            // notifyLogout after the state has changed.
            final String principal = securityState.getPrincipal();
            this.notifyPreLogout(principal);
            securityState.setAsUnauthenticated();
            this.notifyLogout(principal);
            return true;
        } else {
            // A refused logout leaves the state untouched.
            return false;
        }
    }
 
    @Override
    public boolean lock(SecurityState securityState) {
        if (securityState == null) {
            throw new IllegalArgumentException("SecuritySubject method argument cannot be null.");
        } else if (requestCanLock(securityState.getPrincipal())) {
            // Emergency user cannot be locked
            throw new UnsupportedOperationException();
        } else {
            // When requestCanLock refuses, the call reports false instead of throwing; only a
            // permitted lock reaches the unsupported branch.
            return false;
        }
    }
 
    @Override
    public void unlock(SecurityState securityState, IAuthenticationToken authenticationToken) throws AuthenticationException {
        throw new UnsupportedOperationException();
    }
 
    @Override
    public Set<String> getRoles(String principal) {
        // No roles exist for any principal, so callers get an empty set rather than an exception.
        return Collections.emptySet();
    }
 
    @Override
    public boolean hasPermissions(String principal, String... permissions) {
        // The principal is ignored. Every requested key must be in GRANTED_PRIVILEGES, so one
        // unknown key among several makes the call false, and an empty varargs list returns true.
        for (String permission : permissions) {
            if (!GRANTED_PRIVILEGES.contains(permission)) {
                return false;
            }
        }
        return true;
    }
 
    @Override
    public void checkPermissions(String principal, String... permissions) throws AuthorizationException {
        throw new UnsupportedOperationException();
    }
 
    @Override
    public boolean hasRoles(String principal, String... roles) {
        throw new UnsupportedOperationException();
    }
 
    @Override
    public void checkRoles(String principal, String... roles) throws AuthorizationException {
        throw new UnsupportedOperationException();
    }
    
}

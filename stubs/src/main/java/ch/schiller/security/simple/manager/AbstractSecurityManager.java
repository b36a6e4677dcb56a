// Stand-in for the maker's security library (ch.schiller.security.simple.manager.AbstractSecurityManager): logs users
// in through its realms (the IRealms in the ServiceLookup, by priority), keeps the subject's SecurityState and tells
// the SecurityAdapters in the ServiceLookup; subclasses may check logins and permissions their own way.
package ch.schiller.security.simple.manager;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.security.simple.SecurityAdapter;
import ch.schiller.security.simple.data.AuthenticationInfo;
import ch.schiller.security.simple.data.AuthorizationInfo;
import ch.schiller.security.simple.data.EAuthenticationMode;
import ch.schiller.security.simple.data.IAuthenticationToken;
import ch.schiller.security.simple.data.SecurityState;
import ch.schiller.security.simple.exception.AuthenticationException;
import ch.schiller.security.simple.exception.AuthorizationException;
import ch.schiller.security.simple.realm.IRealm;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

public abstract class AbstractSecurityManager {

    /** The first realm that lets the token in authenticates the user; without one the login is refused. */
    public AuthenticationInfo login(final SecurityState securityState, final IAuthenticationToken authenticationToken)
            throws AuthenticationException {
        if (!requestCanLogin()) {
            return null;
        }
        final AuthenticationInfo info = authenticate(authenticationToken);
        securityState.setAsAuthenticated(info);
        notifySuccess(info);
        return info;
    }

    public boolean logout(final SecurityState securityState) {
        final String principal = securityState.getPrincipal();
        if (!requestCanLogout(principal)) {
            return false;
        }
        notifyPreLogout(principal);
        securityState.setAsUnauthenticated();
        notifyLogout(principal);
        return true;
    }

    public boolean lock(final SecurityState securityState) {
        if (!securityState.isAuthenticated() || !requestCanLock(securityState.getPrincipal())) {
            return false;
        }
        securityState.setAsLocked();
        notifyLock(securityState.getPrincipal(), securityState.getAuthenticationMode());
        return true;
    }

    /** Only the logged in user unlocks, with a token a realm lets in. */
    public void unlock(final SecurityState securityState, final IAuthenticationToken authenticationToken)
            throws AuthenticationException {
        if (!requestCanUnlock()) {
            return;
        }
        if (!Objects.equals(securityState.getPrincipal(), authenticationToken.getPrincipal())) {
            final AuthenticationException ex = new AuthenticationException("Only the logged in user can unlock");
            notifyFailure(authenticationToken, ex);
            throw ex;
        }
        final AuthenticationInfo info = authenticate(authenticationToken);
        securityState.setAsUnlocked();
        notifyUnlock(info);
    }

    /** The realms grant permissions, no roles. */
    public Set<String> getRoles(final String principal) {
        return Collections.emptySet();
    }

    public boolean hasRoles(final String principal, final String... roles) {
        return getRoles(principal).containsAll(Arrays.asList(roles));
    }

    public void checkRoles(final String principal, final String... roles) throws AuthorizationException {
        if (!hasRoles(principal, roles)) {
            throw new AuthorizationException(principal + " lacks one of the roles " + Arrays.toString(roles));
        }
    }

    /** Whether the realm that let the user in granted every permission. */
    public boolean hasPermissions(final String principal, final String... permissions) {
        return getRealms().stream().map(realm -> realm.getAuthorizationInfo(principal)).filter(Objects::nonNull)
                .findFirst().map(info -> info.getPermissions().containsAll(Arrays.asList(permissions))).orElse(false);
    }

    public void checkPermissions(final String principal, final String... permissions) throws AuthorizationException {
        if (!hasPermissions(principal, permissions)) {
            throw new AuthorizationException(principal + " lacks one of the permissions " + Arrays.toString(permissions));
        }
    }

    protected List<IRealm> getRealms() {
        final List<IRealm> realms = ServiceLookup.lookupAll(IRealm.class);
        realms.sort(Comparator.comparingInt(IRealm::getPriority));
        return realms;
    }

    protected boolean requestCanLogin() {
        return allListeners(SecurityAdapter::canLogin);
    }

    protected boolean requestCanLogout(final String principal) {
        return allListeners(listener -> listener.canLogout(principal));
    }

    protected boolean requestCanLock(final String principal) {
        return allListeners(listener -> listener.canLock(principal));
    }

    protected boolean requestCanUnlock() {
        return allListeners(SecurityAdapter::canUnlock);
    }

    protected void notifySuccess(final AuthenticationInfo info) {
        listeners().forEach(listener -> listener.onSuccess(info));
    }

    protected void notifyFailure(final IAuthenticationToken token, final AuthenticationException ex) {
        listeners().forEach(listener -> listener.onFailure(token, ex));
    }

    protected void notifyPreLogout(final String principal) {
        listeners().forEach(listener -> listener.onPreLogout(principal));
    }

    protected void notifyLogout(final String principal) {
        listeners().forEach(listener -> listener.onLogout(principal));
    }

    protected void notifyLock(final String principal, final EAuthenticationMode authenticationMode) {
        listeners().forEach(listener -> listener.onLock(principal, authenticationMode));
    }

    protected void notifyUnlock(final AuthenticationInfo info) {
        listeners().forEach(listener -> listener.onUnlock(info));
    }

    private AuthenticationInfo authenticate(final IAuthenticationToken token) throws AuthenticationException {
        for (final IRealm realm : getRealms()) {
            final AuthenticationInfo info = realm.getAuthenticationInfo(token);
            if (info != null) {
                return info;
            }
        }
        final AuthenticationException ex = new AuthenticationException("Invalid credentials");
        notifyFailure(token, ex);
        throw ex;
    }

    private static List<SecurityAdapter> listeners() {
        return ServiceLookup.lookupAll(SecurityAdapter.class);
    }

    private static boolean allListeners(final Predicate<SecurityAdapter> consent) {
        return listeners().stream().allMatch(consent);
    }
}

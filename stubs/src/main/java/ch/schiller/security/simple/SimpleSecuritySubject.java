// Stand-in for the maker's security library (ch.schiller.security.simple.SimpleSecuritySubject): a subject with its own
// SecurityState that hands each call to its security manager (by default one that logs in through the realms).
package ch.schiller.security.simple;

import ch.schiller.security.simple.data.AuthenticationInfo;
import ch.schiller.security.simple.data.IAuthenticationToken;
import ch.schiller.security.simple.data.SecurityState;
import ch.schiller.security.simple.exception.AuthenticationException;
import ch.schiller.security.simple.exception.AuthorizationException;
import ch.schiller.security.simple.manager.AbstractSecurityManager;
import ch.schiller.usermanagement.model.EPrivilege;

import java.util.Arrays;
import java.util.Set;
import java.util.function.Function;

public class SimpleSecuritySubject implements ISecuritySubject {

    private final AbstractSecurityManager securityManager;
    private final SecurityState securityState = new SecurityState();

    /** A subject logged in through the realms in the ServiceLookup. */
    public SimpleSecuritySubject() {
        this(new AbstractSecurityManager() {
        });
    }

    public SimpleSecuritySubject(final AbstractSecurityManager securityManager) {
        this.securityManager = securityManager;
    }

    @Override
    public void login(final IAuthenticationToken token) throws AuthenticationException {
        securityManager.login(securityState, token);
    }

    @Override
    public boolean logout() {
        return securityManager.logout(securityState);
    }

    @Override
    public boolean lock() {
        return securityManager.lock(securityState);
    }

    @Override
    public void unlock(final IAuthenticationToken token) throws AuthenticationException {
        securityManager.unlock(securityState, token);
    }

    @Override
    public boolean isAuthenticated() {
        return securityState.isAuthenticated();
    }

    @Override
    public boolean isLocked() {
        return securityState.isLocked();
    }

    @Override
    public String getPrincipal() {
        return securityState.getPrincipal();
    }

    @Override
    public String getName() {
        return info(AuthenticationInfo::getName);
    }

    @Override
    public String getInstitute() {
        return info(AuthenticationInfo::getInstitute);
    }

    @Override
    public String getDepartment() {
        return info(AuthenticationInfo::getDepartment);
    }

    @Override
    public Set<String> getRoles() {
        return securityManager.getRoles(getPrincipal());
    }

    @Override
    public boolean hasRoles(final String... roles) {
        return securityManager.hasRoles(getPrincipal(), roles);
    }

    @Override
    public void checkRoles(final String... roles) throws AuthorizationException {
        securityManager.checkRoles(getPrincipal(), roles);
    }

    @Override
    public boolean hasPermissions(final String... permissions) {
        return securityManager.hasPermissions(getPrincipal(), permissions);
    }

    @Override
    public boolean hasPermissions(final EPrivilege... permissions) {
        return hasPermissions(keyNames(permissions));
    }

    @Override
    public void checkPermissions(final String... permissions) throws AuthorizationException {
        securityManager.checkPermissions(getPrincipal(), permissions);
    }

    @Override
    public void checkPermissions(final EPrivilege... permissions) throws AuthorizationException {
        checkPermissions(keyNames(permissions));
    }

    private String info(final Function<AuthenticationInfo, String> value) {
        final AuthenticationInfo info = securityState.getAuthenticationInfo();
        return info == null ? null : value.apply(info);
    }

    private static String[] keyNames(final EPrivilege... privileges) {
        return Arrays.stream(privileges).map(EPrivilege::getKeyName).toArray(String[]::new);
    }
}

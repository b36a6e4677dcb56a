// Stand-in for the maker's security library (ch.schiller.security.simple.data.SecurityState): the login state of a
// subject, changed by its security manager.
package ch.schiller.security.simple.data;

public class SecurityState {

    private AuthenticationInfo authenticationInfo;
    private boolean locked;

    public synchronized void setAsAuthenticated(final AuthenticationInfo info) {
        authenticationInfo = info;
        locked = false;
    }

    public synchronized void setAsUnauthenticated() {
        authenticationInfo = null;
        locked = false;
    }

    public synchronized void setAsLocked() {
        locked = true;
    }

    public synchronized void setAsUnlocked() {
        locked = false;
    }

    public synchronized boolean isAuthenticated() {
        return authenticationInfo != null;
    }

    public synchronized boolean isLocked() {
        return locked;
    }

    /** The info of the login, null while nobody is logged in. */
    public synchronized AuthenticationInfo getAuthenticationInfo() {
        return authenticationInfo;
    }

    public synchronized String getPrincipal() {
        return authenticationInfo == null ? null : authenticationInfo.getPrincipal();
    }

    public synchronized EAuthenticationMode getAuthenticationMode() {
        return authenticationInfo == null ? null : authenticationInfo.getAuthenticationMode();
    }
}

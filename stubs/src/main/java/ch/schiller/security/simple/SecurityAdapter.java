// Stand-in for the maker's security library (ch.schiller.security.simple.SecurityAdapter): a listener of logins, found by
// the security managers in the ServiceLookup; subclasses override what they need. A listener that answers false to a
// request stops that login, logout, lock or unlock.
package ch.schiller.security.simple;

import ch.schiller.security.simple.data.AuthenticationInfo;
import ch.schiller.security.simple.data.EAuthenticationMode;
import ch.schiller.security.simple.data.IAuthenticationToken;
import ch.schiller.security.simple.exception.AuthenticationException;

public class SecurityAdapter {

    public boolean canLogin() {
        return true;
    }

    public boolean canLogout(final String principal) {
        return true;
    }

    public boolean canLock(final String principal) {
        return true;
    }

    public boolean canUnlock() {
        return true;
    }

    /** Called after a user logged in. */
    public void onSuccess(final AuthenticationInfo info) {
        // nothing by default
    }

    /** Called after a login or unlock was refused. */
    public void onFailure(final IAuthenticationToken token, final AuthenticationException ex) {
        // nothing by default
    }

    /** Called before the user is logged out. */
    public void onPreLogout(final String principal) {
        // nothing by default
    }

    /** Called after the user was logged out. */
    public void onLogout(final String principal) {
        // nothing by default
    }

    public void onLock(final String principal, final EAuthenticationMode authenticationMode) {
        // nothing by default
    }

    public void onUnlock(final AuthenticationInfo info) {
        // nothing by default
    }
}

// Stand-in for the maker's security library (ch.schiller.security.simple.SecurityAdapter): a listener of logins, found by
// the security framework in ServiceLookup; subclasses override what they need.
package ch.schiller.security.simple;

import ch.schiller.security.simple.data.AuthenticationInfo;

public class SecurityAdapter {

    /** Called after a user logged in. */
    public void onSuccess(final AuthenticationInfo info) {
        // nothing by default
    }
}

// Stand-in for the maker's security library (ch.schiller.security.simple.realm.IRealm): a source of users that checks
// logins and knows the permissions of the users it let in.
package ch.schiller.security.simple.realm;

import ch.schiller.security.simple.data.AuthenticationInfo;
import ch.schiller.security.simple.data.AuthorizationInfo;
import ch.schiller.security.simple.data.IAuthenticationToken;

public interface IRealm {

    /** Realms are asked in ascending order of priority. */
    int getPriority();

    /** The info of the user the token proves, or null when this realm does not let it in. */
    AuthenticationInfo getAuthenticationInfo(IAuthenticationToken token);

    /** The permissions of a user this realm let in, or null. */
    AuthorizationInfo getAuthorizationInfo(String principal);
}

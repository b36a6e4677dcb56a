/*
 * Authenticates username/password tokens against users stored in the embedded user-management
 * service, but only while accessMode is Local. An enabled user with a matching password fills the
 * realm's authorization cache before the AuthenticationInfo is built. SSO tokens are not
 * supported.
 */
package ch.schiller.services.embedded.security;

import ch.schiller.commons.codec.PasswordUtils;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.japi.persistence.embedded.EmbeddedUserManagementService;
import ch.schiller.security.simple.data.AuthenticationInfo;
import ch.schiller.security.simple.data.SSOToken;
import ch.schiller.security.simple.data.UsernamePasswordToken;
import ch.schiller.security.simple.realm.AbstractRealm;
import ch.schiller.usermanagement.model.EDeviceAccessMode;
import ch.schiller.usermanagement.model.EUserState;
import ch.schiller.usermanagement.model.User;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public final class LocalDatabaseRealm extends AbstractRealm {
    
    /**
     * Starts at None, so the realm rejects every login until it is set to Local through
     * accessModeProperty.
     */
    private final ObjectProperty<EDeviceAccessMode> accessMode = new SimpleObjectProperty<>(EDeviceAccessMode.None);
    
    public LocalDatabaseRealm() {
        super("LocalDatabaseRealm", 2);
    }
    
    public ObjectProperty<EDeviceAccessMode> accessModeProperty() {
        return accessMode;
    }
    
    @Override
    protected AuthenticationInfo getAuthenticationInfo(UsernamePasswordToken usernamePasswordToken) {
        if (!isRealmActive()) {
            return null;
        }
        
        // The service is resolved on each login attempt rather than held in a field.
        final EmbeddedUserManagementService umService = ServiceLookup.lookup(EmbeddedUserManagementService.class);
        final User returnedUser = umService.getUserByUsername(usernamePasswordToken.getPrincipal());
        // Unknown usernames and users in any state other than Enabled get null, the same result as
        // a wrong password.
        if (returnedUser == null || returnedUser.getUserState() != EUserState.Enabled) {
            return null;
        }

        // The token's credential is checked against the stored password through
        // PasswordUtils.checkPassword.
        if (PasswordUtils.checkPassword(usernamePasswordToken.getCredential(), returnedUser.getPassword())) {
            initAuthorizationCache(createAuthorizationInfo(returnedUser));
            // The authentication result carries no user info, institute or department, unlike the
            // server realm's.
            return createAuthenticationInfo(usernamePasswordToken, null, null, null);
        } else {
            return null;
        }
    }
    
    private boolean isRealmActive() {
        return accessMode.get() == EDeviceAccessMode.Local;
    }

    @Override
    protected AuthenticationInfo getAuthenticationInfo(SSOToken token) {
        throw new UnsupportedOperationException();
    }

}

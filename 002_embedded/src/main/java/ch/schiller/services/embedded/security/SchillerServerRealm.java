/*
 * Authenticates username/password tokens through a REST login call to a server, active only while
 * accessMode is SchillerServer. It first checks that the server is reachable and its version
 * valid. It then takes the User from the returned DTO and caches that user's authorization data.
 * The AuthenticationInfo it builds holds the user info and the idents of the master department and
 * its institute. Every failure path returns null, and SSO tokens throw
 * UnsupportedOperationException.
 */
package ch.schiller.services.embedded.security;

import ch.schiller.persistence.semaserver.rest.UserManagementRestService;
import ch.schiller.persistence.spi.exceptions.PersistenceException;
import ch.schiller.security.simple.data.AuthenticationInfo;
import ch.schiller.security.simple.data.SSOToken;
import ch.schiller.security.simple.data.UsernamePasswordToken;
import ch.schiller.security.simple.realm.AbstractRealm;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.usermanagement.dto.v1.UserDTO;
import ch.schiller.usermanagement.model.Department;
import ch.schiller.usermanagement.model.EDeviceAccessMode;
import ch.schiller.usermanagement.model.User;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SchillerServerRealm extends AbstractRealm {
    
    private static final Logger LOG = LoggerFactory.getLogger(SchillerServerRealm.class);
    
    /**
     * One REST client is created per realm instance and reused for every login.
     */
    private final UserManagementRestService userManagementRestService = new UserManagementRestService();
    /**
     * Defaults to None, so every login returns null until this is set to SchillerServer.
     */
    private final ObjectProperty<EDeviceAccessMode> accessMode = new SimpleObjectProperty<>(EDeviceAccessMode.None);
    
    public SchillerServerRealm() {
        super("SchillerServerRealm", 1);
    }
    
    public ObjectProperty<EDeviceAccessMode> accessModeProperty() {
        return accessMode;
    }
    
    @Override
    protected AuthenticationInfo getAuthenticationInfo(UsernamePasswordToken usernamePasswordToken) {
        if (accessMode.get() != EDeviceAccessMode.SchillerServer) {
            return null;
        }
        
        // Checked before the login request, so an unreachable or incompatible server yields null
        // after a debug log instead of a REST call.
        if (!ServerConnectionUtil.isServerReachableAndVersionValid()) {
            LOG.debug("Unable to reach Server for login");
            return null;
        }
        
        try {
            final UserDTO userDTO = userManagementRestService.loginUser(usernamePasswordToken.getPrincipal(), usernamePasswordToken.getCredential());
            // A null DTO, or a DTO without a User, counts as rejected credentials.
            if (userDTO == null || userDTO.getUser() == null) {
                return null;
            }
            
            final User user = userDTO.getUser();
            
            // The authorization cache is filled from the server's User before the authentication
            // result is returned.
            initAuthorizationCache(createAuthorizationInfo(user));
            
            final Department department = user.getMasterDepartment();
            // The third and fourth arguments are the institute ident and the department ident,
            // both reached through the user's master department.
            return createAuthenticationInfo(usernamePasswordToken, user.getUserinfo(),department.getInstitute().getIdent(), department.getIdent());

        } catch (PersistenceException ex) {
            // Persistence failures are logged with their cause and treated as a failed login, not
            // propagated.
            LOG.error("Unable to verify login on Server", ex);
            return null;
        }
    }

    @Override
    protected AuthenticationInfo getAuthenticationInfo(SSOToken token) {
        throw new UnsupportedOperationException();
    }

}

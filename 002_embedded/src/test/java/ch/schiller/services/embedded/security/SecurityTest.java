/*
 * Logs the device's subject in and out under each device access mode. The user store, the local
 * and server realms, the subject and the observable privileges find each other through
 * ServiceLookup, and the DataServer answers the server logins. setUp saves the local users, adds
 * the server's accounts, starts the server and points the connection at it before registering the
 * services. tearDown removes the same five services and stops the server. Tests switch modes
 * through setAccessMode, which sets the subject and both realms together.
 */
package ch.schiller.services.embedded.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.commons.codec.PasswordUtils;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.japi.persistence.embedded.EmbeddedUserManagementService;
import ch.schiller.security.simple.ISecuritySubject;
import ch.schiller.security.simple.SimpleSecuritySubject;
import ch.schiller.security.simple.data.UsernamePasswordToken;
import ch.schiller.security.simple.exception.AuthenticationException;
import ch.schiller.semaserver.standin.DataServer;
import ch.schiller.semaserver.util.ServerConnectionConfig;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.services.ObservablePrivileges;
import ch.schiller.usermanagement.model.Department;
import ch.schiller.usermanagement.model.EDeviceAccessMode;
import ch.schiller.usermanagement.model.EPrivilege;
import ch.schiller.usermanagement.model.EUserState;
import ch.schiller.usermanagement.model.Institute;
import ch.schiller.usermanagement.model.User;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Logins of the device's subject through the realms, the managers and the listeners as the application joins them. */
public class SecurityTest {

    /**
     * JUnit builds a new instance for each test, so every test gets new services and a new server.
     */
    private final EmbeddedUserManagementService users = new EmbeddedUserManagementService();
    private final LocalDatabaseRealm localRealm = new LocalDatabaseRealm();
    private final SchillerServerRealm serverRealm = new SchillerServerRealm();
    private final DataServer server = new DataServer();
    /** The basic manager's realm is the local one here. */
    private final EmbeddedSecuritySubject subject = new EmbeddedSecuritySubject(localRealm);
    private final ObservablePrivileges privileges = new ObservablePrivileges();

    @BeforeEach
    void setUp() throws IOException {
        // Local passwords are stored as hashes; carol's account is disabled, so her correct
        // password is expected to be refused.
        users.saveUser(new User("alice", PasswordUtils.hashPassword("alice-pw"), "Alice", EUserState.Enabled,
                Set.of(EPrivilege.DoRecording), null));
        users.saveUser(new User("carol", PasswordUtils.hashPassword("carol-pw"), "Carol", EUserState.Disabled,
                Set.of(EPrivilege.DoRecording), null));
        // These are the credentials the connection below uses, so the device can reach the server.
        server.addUser("device", "device-pw");
        // bob exists only on the server and has no local password hash; his department and its
        // institute are what a server login reports.
        server.addUser(new User("bob", null, "Dr. Bob", EUserState.Enabled, Set.of(EPrivilege.DoAnalysis),
                new Department("cardio", new Institute("st-mary"))), "bob-pw");
        // The server must run before its port is read for the connection.
        server.start();
        ServerConnectionUtil.createOrUpdateConnection(
                new ServerConnectionConfig("https", "127.0.0.1", server.getPort(), "/SemaServer", "device", "device-pw"));
        List.of(users, localRealm, serverRealm, subject, privileges).forEach(ServiceLookup::add);
        // These station values only show up where a login brings no institute or department of its
        // own.
        subject.stationInstituteProperty().set("station");
        subject.stationDepartmentProperty().set("ward");
    }

    @AfterEach
    void tearDown() {
        // The same list as in setUp, so no registered service survives into the next test.
        List.of(users, localRealm, serverRealm, subject, privileges).forEach(ServiceLookup::remove);
        ServerConnectionUtil.clearServerConnections();
        server.stop();
    }

    /**
     * The subject and both realms each hold their own access mode, so all three are set.
     */
    private void setAccessMode(final EDeviceAccessMode mode) {
        subject.accessModeProperty().set(mode);
        localRealm.accessModeProperty().set(mode);
        serverRealm.accessModeProperty().set(mode);
    }

    /**
     * A refused login must throw and must leave the subject unauthenticated.
     */
    private void assertRefused(final String user, final String password) {
        assertThrows(AuthenticationException.class, () -> subject.login(new UsernamePasswordToken(user, password)));
        assertFalse(subject.isAuthenticated());
    }

    @Test
    void localUserLogsInInLocalModeAndServerUserInServerMode() throws Exception {
        setAccessMode(EDeviceAccessMode.Local);
        subject.login(new UsernamePasswordToken("alice", "alice-pw"));
        assertEquals("alice", subject.getPrincipal());
        assertTrue(subject.logout());

        setAccessMode(EDeviceAccessMode.SchillerServer);
        subject.login(new UsernamePasswordToken("bob", "bob-pw"));
        assertEquals(List.of("bob", "Dr. Bob", "st-mary", "cardio"),
                List.of(subject.getPrincipal(), subject.getName(), subject.getInstitute(), subject.getDepartment()));
    }

    @Test
    void wrongPasswordUnknownDisabledOtherModeAndUnreachableServerAreRefused() {
        // In local mode a wrong password, an unknown user, a disabled user and a user known only
        // on the server are each refused.
        setAccessMode(EDeviceAccessMode.Local);
        assertRefused("alice", "wrong");
        assertRefused("nobody", "alice-pw");
        assertRefused("carol", "carol-pw");
        assertRefused("bob", "bob-pw");

        // In server mode a wrong password and a local-only user are refused, and once the server
        // is stopped even bob's valid credentials are refused.
        setAccessMode(EDeviceAccessMode.SchillerServer);
        assertRefused("bob", "wrong");
        assertRefused("alice", "alice-pw");
        server.stop();
        assertRefused("bob", "bob-pw");
    }

    @Test
    void basicManagerGrantsTheDeviceUserAndAsksItsRealmWithAccessControl() throws Exception {
        // Basic mode without access control accepts any credentials and sets no principal.
        setAccessMode(EDeviceAccessMode.Basic);
        subject.login(new UsernamePasswordToken("anyone", "anything"));
        assertTrue(subject.isAuthenticated());
        assertNull(subject.getPrincipal());
        assertTrue(subject.logout());

        // With access control on, only the device password counts, whatever the user name.
        subject.accessControlActiveProperty().set(true);
        subject.devicePasswordProperty().set("device-secret");
        assertRefused("anyone", "anything");
        subject.login(new UsernamePasswordToken("anyone", "device-secret"));
        assertNull(subject.getPrincipal());
        subject.logout();
        // Only the local realm switches to Local while the subject stays in Basic, and alice's own
        // credentials then succeed, so the basic manager passes this login to its realm.
        localRealm.accessModeProperty().set(EDeviceAccessMode.Local);
        subject.login(new UsernamePasswordToken("alice", "alice-pw"));
        assertEquals("alice", subject.getPrincipal());
        // the station values stand in for what a server login did not tell
        assertEquals(List.of("station", "ward"), List.of(subject.getInstitute(), subject.getDepartment()));

        // Running LockInactivity directly is enough to lock the subject.
        new ApplicationInactivityListener.LockInactivity().run();
        assertTrue(subject.isLocked());
        // Unlocking refuses the user's own password and accepts the device password with a null
        // user name.
        assertThrows(AuthenticationException.class, () -> subject.unlock(new UsernamePasswordToken("alice", "alice-pw")));
        subject.unlock(new UsernamePasswordToken(null, "device-secret"));
        assertFalse(subject.isLocked());
    }

    @Test
    void emergencyUserIsTheOnlyOneUntilLogoutAndTheSubjectFollowsTheAccessMode() throws Exception {
        setAccessMode(EDeviceAccessMode.SchillerServer);
        // In emergency mode even a wrong password logs in, as the emergency user.
        subject.setEmergencyActive(true);
        subject.login(new UsernamePasswordToken("bob", "wrong"));
        assertEquals("emergency user", subject.getPrincipal());
        assertTrue(subject.hasPermissions(EPrivilege.DoRecording));
        // hasPermissions with several privileges needs all of them, and the emergency user lacks
        // DoAnalysis.
        assertFalse(subject.hasPermissions(EPrivilege.DoRecording, EPrivilege.DoAnalysis));
        assertTrue(subject.logout());
        assertFalse(subject.isEmergencyActive());

        // the server subject has its own state; its institute wins over the station's in every mode
        assertFalse(subject.isAuthenticated());
        subject.login(new UsernamePasswordToken("bob", "bob-pw"));
        // The mode changes while bob is still logged in.
        setAccessMode(EDeviceAccessMode.None);
        assertFalse(subject.isAuthenticated());
        assertEquals(List.of("st-mary", "cardio"), List.of(subject.getInstitute(), subject.getDepartment()));
    }

    @Test
    void privilegesFollowTheLoggedInSubjectAndAreClearedAtLogout() throws Exception {
        setAccessMode(EDeviceAccessMode.Local);
        subject.login(new UsernamePasswordToken("alice", "alice-pw"));
        // Each privilege is published as an observable value that follows the logged-in subject.
        assertTrue(privileges.get(EPrivilege.DoRecording).get());
        assertFalse(privileges.get(EPrivilege.AdjustSystemSettings).get());
        subject.logout();
        assertFalse(privileges.get(EPrivilege.DoRecording).get());

        // Basic mode grants AdjustSystemSettings but not ValidateInterpretation.
        setAccessMode(EDeviceAccessMode.Basic);
        subject.login(new UsernamePasswordToken("anyone", "anything"));
        assertTrue(privileges.get(EPrivilege.AdjustSystemSettings).get());
        assertFalse(privileges.get(EPrivilege.ValidateInterpretation).get());
    }
}

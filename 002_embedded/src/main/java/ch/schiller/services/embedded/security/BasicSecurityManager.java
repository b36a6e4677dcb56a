/*
 * Security manager for the basic device access mode, where one shared device password stands in
 * for user accounts. With access control off, login always succeeds with a default info whose
 * fields are null apart from the username/password mode. With it on, the token must match the
 * device password or be accepted by the reset-file realm. Unlock checks only the device password.
 * Each operation first passes a requestCan check and returns early if it is refused. It then
 * updates the SecurityState and notifies listeners.
 */
package ch.schiller.services.embedded.security;

import ch.schiller.security.simple.data.AuthenticationInfo;
import ch.schiller.security.simple.data.EAuthenticationMode;
import ch.schiller.security.simple.data.IAuthenticationToken;
import ch.schiller.security.simple.data.SecurityState;
import ch.schiller.security.simple.exception.AuthenticationException;
import ch.schiller.security.simple.exception.AuthorizationException;
import ch.schiller.security.simple.manager.AbstractSecurityManager;
import ch.schiller.security.simple.realm.IRealm;
import ch.schiller.usermanagement.model.EPrivilege;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class BasicSecurityManager extends AbstractSecurityManager {

  /**
   * Holds every available privilege except ValidateInterpretation, stored as key names so
   * hasPermissions can compare string permissions directly.
   */
  private static final List<String> GRANTED_PRIVILEGES =
      Collections.unmodifiableList(EmbeddedSecuritySubject.AVAILABLE_PRIVILEGES.stream()
          .filter((priv) -> (priv != EPrivilege.ValidateInterpretation))
          .map(EPrivilege::getKeyName)
          .collect(Collectors.toList()));

  /**
   * Starts false, so until it is set every login and unlock succeeds without checking credentials.
   */
  private final BooleanProperty accessControlActive = new SimpleBooleanProperty(false);
  private final StringProperty devicePassword = new SimpleStringProperty();
  private final IRealm resetFileRealm;


  public BasicSecurityManager(IRealm resetFileRealm) {
    this.resetFileRealm = Objects.requireNonNull(resetFileRealm);
  }

  public BooleanProperty accessControlActiveProperty() {
    return accessControlActive;
  }

  public StringProperty devicePasswordProperty() {
    return devicePassword;
  }


  @Override
  public AuthenticationInfo login(SecurityState securityState, IAuthenticationToken authenticationToken)
      throws AuthenticationException {
    if (!requestCanLogin()) {
      // A refused request returns null without changing the state or notifying anyone.
      return null;
    }
    try {
      AuthenticationInfo info =
          accessControlActive.get() ? authenticate(authenticationToken) : createDefaultAuthenticationInfo();
      // The state is only marked authenticated after authentication succeeded, so a thrown
      // exception leaves it unchanged.
      securityState.setAsAuthenticated(info);
      notifySuccess(info);
      return info;
    } catch (AuthenticationException ex) {
      // Failures are reported to listeners and then rethrown, so the caller still sees the
      // exception.
      notifyFailure(authenticationToken, ex);
      throw ex;
    }
  }

  private AuthenticationInfo createDefaultAuthenticationInfo() {
    return new AuthenticationInfo(null, null, null, null, null, EAuthenticationMode.UsernamePassword, null);
  }

  private AuthenticationInfo authenticate(IAuthenticationToken authToken)
      throws AuthenticationException {
    // Objects.equals also matches when the credential and the device password are both null.
    if (Objects.equals(authToken.getCredential(), devicePassword.get())) {
      return createDefaultAuthenticationInfo();
    }

    // Otherwise falls back to the reset-file realm, and a null result from it becomes an
    // AuthenticationException so the login fails.
    final AuthenticationInfo authenticationInfo = resetFileRealm.getAuthenticationInfo(authToken);
    if (authenticationInfo == null) {
      throw new AuthenticationException("Invalid credentials");
    }
    return authenticationInfo;
  }

  @Override
  public boolean logout(SecurityState securityState) {
    if (securityState == null) {
      // Rejected before any listener runs, since the principal is read from this state.
      throw new IllegalArgumentException("SecuritySubject method argument cannot be null.");
    }
    // Pre-logout and logout listeners both receive the principal read before the state is
    // cleared.
    if (requestCanLogout(securityState.getPrincipal())) {
      final String principal = securityState.getPrincipal();
      notifyPreLogout(principal);
      securityState.setAsUnauthenticated();
      notifyLogout(principal);
      return true;
    }
    return false;
  }

  @Override
  public boolean lock(SecurityState securityState) {
    if (securityState == null) {
      throw new IllegalArgumentException("SecuritySubject method argument cannot be null.");
    }
    if (requestCanLock(securityState.getPrincipal())) {
      // The state is locked before listeners are notified, so they see it already locked.
      securityState.setAsLocked();
      notifyLock(securityState.getPrincipal(), securityState.getAuthenticationMode());
      return true;
    }
    return false;
  }

  @Override
  public void unlock(SecurityState securityState, IAuthenticationToken authenticationToken)
      throws AuthenticationException {
    if (!requestCanUnlock()) {
      return;
    }
    try {
      // With access control off, any token unlocks. With it on, only the device password unlocks,
      // and the reset-file realm is not consulted.
      if (accessControlActive.get()) {
        if (!Objects.equals(authenticationToken.getCredential(), devicePassword.get())) {
          throw new AuthenticationException("Wrong password");
        }
      }

      // Unlock listeners get a fresh default info, not the info from the original login.
      AuthenticationInfo info = createDefaultAuthenticationInfo();
      securityState.setAsUnlocked();
      notifyUnlock(info);
    } catch (AuthenticationException ex) {
      notifyFailure(authenticationToken, ex);
      throw ex;
    }
  }

  @Override
  public Set<String> getRoles(String principal) {
    // This manager knows no roles; the role checks below throw instead.
    return Collections.emptySet();
  }

  @Override
  public boolean hasPermissions(String principal, String... permissions) {
    // An empty permissions array returns true, and a single key outside the granted list makes the
    // whole result false.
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

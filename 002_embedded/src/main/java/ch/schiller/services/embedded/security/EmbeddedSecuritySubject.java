/*
 * Security subject that passes each call to one of three inner subjects, picked on every call from
 * the emergency flag and the device access mode. Emergency takes priority. None and Basic go to a
 * subject backed by BasicSecurityManager, and Local and SchillerServer go to a
 * SimpleSecuritySubject built without a manager. Changing the access mode between calls therefore
 * changes whose login and lock state is reported. Institute and department prefer the simple
 * subject's values and fall back to the station properties. Role queries and most permission
 * queries are unsupported.
 */
package ch.schiller.services.embedded.security;

import ch.schiller.commons.Strings;
import ch.schiller.security.simple.ISecuritySubject;
import ch.schiller.security.simple.SimpleSecuritySubject;
import ch.schiller.security.simple.data.IAuthenticationToken;
import ch.schiller.security.simple.exception.AuthenticationException;
import ch.schiller.security.simple.realm.IRealm;
import ch.schiller.usermanagement.model.EDeviceAccessMode;
import ch.schiller.usermanagement.model.EPrivilege;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class EmbeddedSecuritySubject implements ISecuritySubject {


  /**
   * BasicSecurityManager builds its granted list from this list, leaving out
   * ValidateInterpretation.
   */
  public static final List<EPrivilege> AVAILABLE_PRIVILEGES = Collections.unmodifiableList(Arrays.asList(
      EPrivilege.AdjustSystemSettings,
      EPrivilege.DoRecording,
      EPrivilege.DoAnalysis,
      EPrivilege.EditRecording,
      EPrivilege.EditInterpretation,
      EPrivilege.ValidateInterpretation));

  /**
   * Starts at None, so until it is set, calls go to the basic subject.
   */
  private final ObjectProperty<EDeviceAccessMode> accessMode = new SimpleObjectProperty<>(EDeviceAccessMode.None);
  private final StringProperty stationInstitute = new SimpleStringProperty();
  private final StringProperty stationDepartment = new SimpleStringProperty();
  /**
   * Kept so the access-control and device-password properties can be exposed straight from the
   * manager behind basicSecuritySubject.
   */
  private final BasicSecurityManager basicSecurityManager;

  private final ISecuritySubject basicSecuritySubject;
  private final ISecuritySubject simpleSecuritySubject;
  private final ISecuritySubject emergencySecuritySubject;

  /**
   * Checked first on every delegated call; logout clears it again.
   */
  private boolean emergencyActive = false;


  public EmbeddedSecuritySubject(IRealm resetFileRealm) {
    basicSecurityManager = new BasicSecurityManager(resetFileRealm);
    basicSecuritySubject = new SimpleSecuritySubject(basicSecurityManager);
    simpleSecuritySubject = new SimpleSecuritySubject();
    emergencySecuritySubject = new SimpleSecuritySubject(new EmergencySecurityManager());
  }

  public ObjectProperty<EDeviceAccessMode> accessModeProperty() {
    return accessMode;
  }

  public StringProperty stationInstituteProperty() {
    return stationInstitute;
  }

  public StringProperty stationDepartmentProperty() {
    return stationDepartment;
  }

  public BooleanProperty accessControlActiveProperty() {
    return basicSecurityManager.accessControlActiveProperty();
  }

  public StringProperty devicePasswordProperty() {
    return basicSecurityManager.devicePasswordProperty();
  }


  private ISecuritySubject getActiveSubject() {
    if (emergencyActive) {
      return emergencySecuritySubject;
    }
    EDeviceAccessMode mode = accessMode.get();
    // A null mode throws NullPointerException at this switch, because switching on a null enum
    // fails.
    switch (mode) {
      case None:
      case Basic:
        return basicSecuritySubject;
      case Local:
      case SchillerServer:
        return simpleSecuritySubject;
      default:
        // Reached only by an EDeviceAccessMode constant not listed above.
        throw new IllegalStateException("Unknown access control mode: " + mode);
    }
  }

  public void setEmergencyActive(boolean emergencyActive) {
    this.emergencyActive = emergencyActive;
  }

  public boolean isEmergencyActive() {
    return emergencyActive;
  }

  @Override
  public void login(IAuthenticationToken token) throws AuthenticationException {
    getActiveSubject().login(token);
  }

  @Override
  public boolean logout() {
    // Logout runs on the active subject before the flag is cleared, so during an emergency it is
    // the emergency subject that logs out. Afterwards, calls are routed by access mode again. The
    // flag is cleared even if logout returns false.
    boolean loggedOut = getActiveSubject().logout();
    if (emergencyActive) {
      emergencyActive = false;
    }
    return loggedOut;
  }

  @Override
  public boolean lock() {
    return getActiveSubject().lock();
  }

  @Override
  public void unlock(IAuthenticationToken token) throws AuthenticationException {
    getActiveSubject().unlock(token);
  }

  @Override
  public String getPrincipal() {
    return getActiveSubject().getPrincipal();
  }

  @Override
  public String getName() {
    return getActiveSubject().getName();
  }

  @Override
  public String getInstitute() {
    // Only the simple subject's institute is consulted, whichever subject is active. A null or
    // blank value there falls back to the station setting; getDepartment below follows the same
    // rule.
    if (Strings.isNotBlank(simpleSecuritySubject.getInstitute())) {
      return simpleSecuritySubject.getInstitute();
    }
    return stationInstitute.get();
  }

  @Override
  public String getDepartment() {
    if (Strings.isNotBlank(simpleSecuritySubject.getDepartment())) {
      return simpleSecuritySubject.getDepartment();
    }
    return stationDepartment.get();
  }

  @Override
  public Set<String> getRoles() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isAuthenticated() {
    return getActiveSubject().isAuthenticated();
  }

  @Override
  public boolean isLocked() {
    return getActiveSubject().isLocked();
  }

  @Override
  public boolean hasRoles(String... roles) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void checkRoles(String... roles) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean hasPermissions(String... permissions) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean hasPermissions(EPrivilege... permissions) {
    // Only this EPrivilege overload delegates. The string form and both checkPermissions forms
    // throw UnsupportedOperationException.
    return getActiveSubject().hasPermissions(permissions);
  }

  @Override
  public void checkPermissions(String... permissions) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void checkPermissions(EPrivilege... permissions) {
    throw new UnsupportedOperationException();
  }

}

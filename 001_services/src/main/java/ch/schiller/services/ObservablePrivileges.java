package ch.schiller.services;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.security.simple.ISecuritySubject;
import ch.schiller.security.simple.SecurityAdapter;
import ch.schiller.security.simple.data.AuthenticationInfo;
import ch.schiller.usermanagement.model.EPrivilege;

import java.util.EnumMap;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * Stores all privileges and update them. An read only observer property of a privilege can be retrieved with
 * {@link #get(EPrivilege)}.
 */
public class ObservablePrivileges extends SecurityAdapter
{
	/**
	 * Holds one property per privilege for the whole lifetime, so listeners bound via get keep
	 * working across logins and logouts.
	 */
	private final Map<EPrivilege, BooleanProperty> observables = new EnumMap<>(EPrivilege.class);

	public ObservablePrivileges()
	{
		for (EPrivilege privilege : EPrivilege.values()) {
			// Every privilege starts as not granted until a successful authentication reports
			// otherwise.
			observables.put(privilege, new SimpleBooleanProperty(false));
		}
	}

	@Override
	public void onSuccess(AuthenticationInfo info)
	{
		for (EPrivilege privilege : EPrivilege.values()) {
			// Re-reads each privilege from the current security subject on every login, so a user
			// switch overwrites all values.
			observables.get(privilege).set(ServiceLookup.lookup(ISecuritySubject.class).hasPermissions(privilege));
		}
	}

	@Override
	public void onLogout(String principal)
	{
		for (EPrivilege privilege : EPrivilege.values()) {
			// Logout revokes every privilege, regardless of what the previous user held.
			observables.get(privilege).set(false);
		}
	}

	/**
	 * A read only {@link ReadOnlyBooleanProperty} observer of a privilege.
	 *
	 * @param privilege The privilege (which is only used as key)
	 * @return and observable and read only property which tells if the user has the privilege. The returned observable
	 * does not need to be observed if the current user will never be changed. In this case the
	 * {@link #get(EPrivilege)}.{@link ReadOnlyBooleanProperty#getValue()} is final.
	 */
	public ReadOnlyBooleanProperty get(EPrivilege privilege)
	{
		// Never returns null for a real privilege because the constructor filled the map with
		// every enum value.
		return observables.get(privilege);
	}
}

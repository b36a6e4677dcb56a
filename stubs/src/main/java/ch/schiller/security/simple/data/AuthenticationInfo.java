// Stand-in for the maker's security library (ch.schiller.security.simple.data.AuthenticationInfo): what a login found out
// about the user.
package ch.schiller.security.simple.data;

public class AuthenticationInfo {

    private final String principal;
    private final String name;
    private final String institute;
    private final String department;
    private final EAuthenticationMode authenticationMode;

    public AuthenticationInfo(final String principal, final String realmName, final String name, final String institute,
                              final String department, final EAuthenticationMode authenticationMode,
                              final String ssoTicket) {
        this.principal = principal;
        this.name = name;
        this.institute = institute;
        this.department = department;
        this.authenticationMode = authenticationMode;
    }

    public String getPrincipal() {
        return principal;
    }

    /** The name shown for the user. */
    public String getName() {
        return name;
    }

    public String getInstitute() {
        return institute;
    }

    public String getDepartment() {
        return department;
    }

    public EAuthenticationMode getAuthenticationMode() {
        return authenticationMode;
    }
}

// Stand-in for the maker's security library (ch.schiller.security.simple.data.SSOToken): a single sign-on login with a
// ticket of another system.
package ch.schiller.security.simple.data;

public class SSOToken implements IAuthenticationToken {

    private final String principal;
    private final String ticket;

    public SSOToken(final String principal, final String ticket) {
        this.principal = principal;
        this.ticket = ticket;
    }

    @Override
    public String getPrincipal() {
        return principal;
    }

    @Override
    public String getCredential() {
        return ticket;
    }
}

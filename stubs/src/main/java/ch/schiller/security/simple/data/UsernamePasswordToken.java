// Stand-in for the maker's security library (ch.schiller.security.simple.data.UsernamePasswordToken): a login with user
// name and password.
package ch.schiller.security.simple.data;

public class UsernamePasswordToken implements IAuthenticationToken {

    private final String username;
    private final String password;

    public UsernamePasswordToken(final String username, final String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public String getPrincipal() {
        return username;
    }

    @Override
    public String getCredential() {
        return password;
    }
}

// Stand-in for the maker's security library (ch.schiller.security.simple.exception.AuthorizationException): a missing
// permission or role.
package ch.schiller.security.simple.exception;

public class AuthorizationException extends Exception {

    public AuthorizationException(final String message) {
        super(message);
    }
}

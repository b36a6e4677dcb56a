// Stand-in for the maker's security library (ch.schiller.security.simple.exception.AuthenticationException): a refused
// login or unlock.
package ch.schiller.security.simple.exception;

public class AuthenticationException extends Exception {

    public AuthenticationException(final String message) {
        super(message);
    }
}

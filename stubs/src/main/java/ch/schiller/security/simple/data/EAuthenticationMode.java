// Stand-in for the maker's security library (ch.schiller.security.simple.data.EAuthenticationMode): how a user logged in.
package ch.schiller.security.simple.data;

public enum EAuthenticationMode {
    UsernamePassword,
    SSO
}

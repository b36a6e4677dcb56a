// Stand-in for the maker's security library (ch.schiller.security.simple.data.AuthenticationInfo): what a login found out
// about the user.
package ch.schiller.security.simple.data;

public class AuthenticationInfo {
}

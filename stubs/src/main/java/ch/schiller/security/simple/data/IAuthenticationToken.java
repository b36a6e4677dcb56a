// Stand-in for the maker's security library (ch.schiller.security.simple.data.IAuthenticationToken): who wants to log
// in and what proves it.
package ch.schiller.security.simple.data;

public interface IAuthenticationToken {

    String getPrincipal();

    String getCredential();
}

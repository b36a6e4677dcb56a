// Stand-in for the maker's security library (ch.schiller.security.simple.ISecuritySubject): the user working on the device.
package ch.schiller.security.simple;

public interface ISecuritySubject {

    boolean isAuthenticated();

    /** The logged in user's name. */
    String getPrincipal();
}

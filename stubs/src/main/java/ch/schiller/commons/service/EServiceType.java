// Stand-in for the maker's commons library (ch.schiller.commons.service.EServiceType): where a service keeps its data.
package ch.schiller.commons.service;

public enum EServiceType {
    /** The device's own database. */
    Local,
    /** A server reached over the network. */
    Remote
}

// Stand-in for the maker's commons library (ch.schiller.commons.service): a service that says where it keeps its data.
package ch.schiller.commons.service;

public interface IService {

    EServiceType getServiceType();
}

// Stand-in for the maker's server client library (ch.schiller.semaserver.util.IServerConnection): a configured
// connection to a server, registered in the ServiceLookup while configured.
package ch.schiller.semaserver.util;

public interface IServerConnection {

    ServerConnectionConfig getServerConnectionConfig();

    /**
     * @throws ch.schiller.semaserver.util.exception.WebServiceCallAbortedException when the calling thread is
     *                                                                              interrupted
     */
    boolean isServerReachable();
}

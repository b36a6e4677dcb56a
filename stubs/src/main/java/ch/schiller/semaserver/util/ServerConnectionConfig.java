// Stand-in for the maker's server client library (ch.schiller.semaserver.util.ServerConnectionConfig): where a server
// is and how to log in there.
package ch.schiller.semaserver.util;

import java.net.URI;

public class ServerConnectionConfig {

    private final String protocol;
    private final String host;
    private final int port;
    private final String server;
    private final String user;
    private final String password;
    private boolean validateCertificate = true;

    public ServerConnectionConfig(final String protocol, final String host, final int port, final String server,
                                  final String user, final String password) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.server = server;
        this.user = user;
        this.password = password;
    }

    /** Protocol and host are given and the port is a TCP port. */
    public boolean isValid() {
        return protocol != null && !protocol.isBlank() && host != null && !host.isBlank() && port > 0 && port <= 65535;
    }

    /**
     * @throws IllegalArgumentException when the parts make no URI
     */
    public URI getServerURI() {
        return URI.create(protocol + "://" + host + ":" + port + (server == null ? "" : server));
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getServer() {
        return server;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public void setValidateCertificate(final boolean validateCertificate) {
        this.validateCertificate = validateCertificate;
    }
}

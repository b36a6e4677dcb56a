// Stand-in for the maker's link client (ch.schiller.schillerlink.client.SchillerLinkManager): while enabled, connects
// this device to the link server and registers the link's connection (an IServerConnection) and SchillerLinkServices
// in the ServiceLookup.
package ch.schiller.schillerlink.client;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.semaserver.util.ServerConnectionConfig;
import ch.schiller.semaserver.util.impl.ServerConnection;

import java.net.InetAddress;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * The link server is at the host and port of the system properties {@value #HOST_PROPERTY} (default: this machine) and
 * {@value #PORT_PROPERTY} (default {@value #DEFAULT_PORT}), read when the link is enabled.
 */
public class SchillerLinkManager {

    public static final String HOST_PROPERTY = "schillerlink.host";
    public static final String PORT_PROPERTY = "schillerlink.port";
    public static final int DEFAULT_PORT = 4450;
    /** The path of the link server's operations. */
    public static final String SERVER = "/SchillerLink";

    private final StringProperty deviceId = new SimpleStringProperty();
    private final BooleanProperty enabled = new SimpleBooleanProperty();
    private ServerConnection connection;
    private SchillerLinkServices services;

    public SchillerLinkManager() {
        enabled.addListener((observable, wasEnabled, isEnabled) -> {
            disconnect();
            if (isEnabled) {
                connect();
            }
        });
    }

    /** The id this device names itself with to the link server. */
    public StringProperty deviceIdProperty() {
        return deviceId;
    }

    public BooleanProperty enabledProperty() {
        return enabled;
    }

    private synchronized void connect() {
        final ServerConnectionConfig config = new ServerConnectionConfig("http",
                System.getProperty(HOST_PROPERTY, InetAddress.getLoopbackAddress().getHostAddress()),
                Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT), SERVER, null, null);
        connection = ServerConnection.shared(config);
        services = new SchillerLinkServices(connection, deviceId::get);
        ServiceLookup.add(connection);
        ServiceLookup.add(services);
    }

    private synchronized void disconnect() {
        if (connection != null) {
            ServiceLookup.remove(services);
            ServiceLookup.remove(connection);
            connection.close();
            connection = null;
            services = null;
        }
    }
}

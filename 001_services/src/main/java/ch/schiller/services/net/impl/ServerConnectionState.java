/*
 * Tracks whether a valid server connection is registered, as an observable flag plus the server
 * URI. The constructor registers a lookup listener for IServerConnection. Each notification
 * re-reads the registered connection and rewrites both properties, so the properties always
 * reflect the latest lookup result.
 */
package ch.schiller.services.net.impl;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.semaserver.util.IServerConnection;
import ch.schiller.services.spi.net.IServerConnectionState;

import java.net.URI;
import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

public final class ServerConnectionState implements IServerConnectionState {

    private final BooleanProperty serverConfiguredProperty = new SimpleBooleanProperty();
    private final ObjectProperty<URI> serverUriProperty = new SimpleObjectProperty<>();

    public ServerConnectionState() {
        // The listener ignores the event itself and re-queries the lookup, so it gives the same
        // result whether a connection was added or removed.
        ServiceLookup.addAndNotifyLookupListener(IServerConnection.class, e -> updateServerConnectionInfo());
    }

    @Override
    public ReadOnlyBooleanProperty serverConfiguredProperty() {
        return serverConfiguredProperty;
    }

    /**
     * The property is writable, but the next lookup notification overwrites whatever a caller has
     * set.
     */
    @Override
    public ObjectProperty<URI> serverUriProperty() {
        return serverUriProperty;
    }

    /**
     * A present but invalid config counts as not configured.
     */
    private void updateServerConnectionInfo() {
        Optional<IServerConnection> connection = ServiceLookup.lookupOptional(IServerConnection.class);
        if (connection.isPresent()) {
            // A connection with an invalid config is treated exactly like no connection: the flag
            // is false and the URI is null.
            if (connection.get().getServerConnectionConfig().isValid()) {
                // The flag is set before the URI is read. A valid config whose getServerURI throws
                // therefore leaves configured true with a null URI.
                serverConfiguredProperty.set(true);
                try {
                    serverUriProperty.set(connection.get().getServerConnectionConfig().getServerURI());
                } catch (Exception ex) {
                    serverUriProperty.set(null);
                }
            } else {
                // The URI is cleared before the flag drops, so a listener reacting to the flag
                // already sees a null URI.
                serverUriProperty.set(null);
                serverConfiguredProperty.set(false);
            }
        } else {
            // server not configured
            serverUriProperty.set(null);
            serverConfiguredProperty.set(false);
        }
    }    
}

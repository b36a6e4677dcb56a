package ch.schiller.services.spi.net;

import java.net.URI;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;

/**
 * Server connection state.
 */
public interface IServerConnectionState {

    /**
     * Returns a property with a boolean state, representing the availability of
     * remote services based on the server configuration.
     *
     * @return ReadOnly boolean property
     */
    ReadOnlyBooleanProperty serverConfiguredProperty();

    /**
     * Returns a property with the {@link URI} of the schiller server.
     *
     * @return property with the server URI
     */
    ObjectProperty<URI> serverUriProperty();

}

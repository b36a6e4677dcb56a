/*
 * Exposes EMR integration settings as read-only observable properties: the integration type, plus
 * host, port, user, password and a certificate-validation flag for the server connection, so
 * callers can read or watch them.
 */
package ch.schiller.services.spi.net;

import javafx.beans.property.ReadOnlyObjectProperty;

/**
 * Service provider interface for EMR integration settings.
 */
public interface EmrIntegrationSettingProvider {
    public ReadOnlyObjectProperty<EEmrIntegration> getIntegrationTypeProperty();

    public ReadOnlyObjectProperty<String> getSchillerServerHostProperty();

    public ReadOnlyObjectProperty<Boolean> getSchillerServerValidateCertificate();

    public ReadOnlyObjectProperty<Integer> getSchillerServerPortProperty();

    public ReadOnlyObjectProperty<String> getSchillerServerUserProperty();

    public ReadOnlyObjectProperty<String> getSchillerServerPasswordProperty();
}

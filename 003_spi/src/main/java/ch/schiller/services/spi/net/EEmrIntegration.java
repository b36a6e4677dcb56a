package ch.schiller.services.spi.net;

/**
 * EMR integration type.
 *
 */
public enum EEmrIntegration {
    /**
     * No integration; the other constants name the server route used.
     */
    None,
    /**
     * Connection via SchillerLink only.
     */
    SchillerLink,
    /**
     * Connection via Schiller EMR server.
     */
    SchillerServer,
    /**
     * Connection via CRO server.
     */
    SchillerCROServer;
}

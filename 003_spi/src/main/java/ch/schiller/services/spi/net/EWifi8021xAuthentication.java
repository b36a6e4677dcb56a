package ch.schiller.services.spi.net;

/**
 * Wireless EAP authentication.
 *
 */
public enum EWifi8021xAuthentication {

    /**
     * Protected EAP authentication.
     */
    PEAP,
    /**
     * EAP authentication using a client certificate.
     */
    EAP_TLS,
    /**
     * Tunneled TLS EAP authentication.
     */
    EAP_TTLS;
}

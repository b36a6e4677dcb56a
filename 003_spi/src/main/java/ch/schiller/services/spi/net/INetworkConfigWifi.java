/*
 * Defines the wireless configuration service: callers build an immutable WifiConfig through its
 * static factories, pass it to storeWifiConfiguration, and can call discoverNetworks to get a set
 * of nearby SSIDs to offer a selection. WifiConfig carries the enabled flag, SSID, security mode,
 * 802.1x method, credentials, certificates, a hidden flag and an IpConfig. Its needs* methods
 * derive from the security mode (and for certificates also the 802.1x method) which credentials
 * apply, while its has* methods report whether the passphrase, username, anonymous identity or
 * client certificate is non-empty.
 */
package ch.schiller.services.spi.net;

import ch.schiller.commons.Strings;

import java.util.Set;

/**
 * Service (interface) for configuration settings of the wireless network
 * interface.
 * <p>
 * A list of discovered networks can be obtained to allow a list selection.
 * </p>
 *
 * @see WifiConfig
 */
public interface INetworkConfigWifi {
    /**
     * Wireless client configuration settings.
     */
    public static final class WifiConfig {
        /**
         * True only for configs built by createWifiConfig; createDisabledConfig leaves it false,
         * with every reference field null and hidden false.
         */
        private final boolean wifiEnabled;
        private final String ssid;
        private final boolean hidden;
        private final EWifiSecurity security;
        private final EWifi8021xAuthentication authentication;
        private final String passphrase;
        private final String username;
        private final String clientCertificate;
        private final String caCertificate;
        private final String anonymousIdentity;
        private final IpConfig ipconfig;

        /**
         * Parameter order differs from field order: anonymousIdentity comes before
         * clientCertificate and hidden comes last, so positional calls must follow this signature.
         */
        private WifiConfig(final boolean wifiEnabled, final String ssid,
                           final EWifiSecurity security, final EWifi8021xAuthentication authentication,
                           final String passphrase, final String username, final String anonymousIdentity,
                           final String clientCertificate,
                           final String caCertificate, final IpConfig ipconfig,
                           final boolean hidden) {
            this.wifiEnabled = wifiEnabled;
            this.ssid = ssid;
            this.security = security;
            this.authentication = authentication;
            this.passphrase = passphrase;
            this.username = username;
            this.anonymousIdentity = anonymousIdentity;
            this.clientCertificate = clientCertificate;
            this.caCertificate = caCertificate;
            this.ipconfig = ipconfig;
            this.hidden = hidden;
        }

        /**
         * Yields a config whose getters return null and whose hidden flag is false;
         * needsPassphrase still returns true on it, because a null security is not equal to NONE.
         */
        public static WifiConfig createDisabledConfig() {
            return new WifiConfig(false, null, null, null, null, null, null, null, null, null, false);
        }

        /**
         * Shorter overload without an anonymous identity; it passes null into that slot of the
         * constructor.
         */
        public static WifiConfig createWifiConfig(final String ssid, final EWifiSecurity security,
                                                  final EWifi8021xAuthentication authentication,
                                                  final String passphrase, final String username,
                                                  final String clientCertificate,
                                                  final String caCertificate, final IpConfig ipconfig, final boolean hidden) {
            return new WifiConfig(true, ssid, security, authentication, passphrase, username, null, clientCertificate,
                    caCertificate, ipconfig, hidden);
        }

        /**
         * Full overload; both createWifiConfig overloads set wifiEnabled to true, and no argument
         * is checked for null or for consistency with the security mode.
         */
        public static WifiConfig createWifiConfig(final String ssid, final EWifiSecurity security,
                                                  final EWifi8021xAuthentication authentication,
                                                  final String passphrase,
                                                  final String username,
                                                  final String anonymousIdentity,
                                                  final String clientCertificate,
                                                  final String caCertificate,
                                                  final IpConfig ipconfig, final boolean hidden) {
            return new WifiConfig(true, ssid, security, authentication, passphrase, username, anonymousIdentity,
                    clientCertificate,
                    caCertificate, ipconfig, hidden);
        }

        public boolean isWifiEnabled() {
            return this.wifiEnabled;
        }

        public String getSSID() {
            return this.ssid;
        }

        public EWifiSecurity getSecurity() {
            return this.security;
        }

        public EWifi8021xAuthentication getAuthentication() {
            return this.authentication;
        }

        public String getPassphrase() {
            return this.passphrase;
        }

        /**
         * has* methods test whether a value is present via Strings.isNotEmpty, while needs*
         * methods test whether the security mode calls for it; the two are independent, so a
         * config may hold a passphrase it does not need.
         */
        public boolean hasPassphrase() {
            return Strings.isNotEmpty(this.passphrase);
        }

        /**
         * Any mode other than NONE counts, including WEP and WPA2_Enterprise; a null security also
         * yields true.
         */
        public boolean needsPassphrase() {
            return this.security != EWifiSecurity.NONE;
        }

        public String getUsername() {
            return this.username;
        }

        public boolean hasUsername() {
            return Strings.isNotEmpty(this.username);
        }

        /**
         * Only WPA2_Enterprise requires a username; WPA_WPA2_Personal relies on the passphrase
         * alone.
         */
        public boolean needsUsername() {
            return this.security == EWifiSecurity.WPA2_Enterprise;
        }

        public String getAnonymousIdentity() {
            return this.anonymousIdentity;
        }

        public boolean hasAnonymousIdentity() {
            return Strings.isNotEmpty(this.anonymousIdentity);
        }

        public String getClientCertificate() {
            return this.clientCertificate;
        }

        public String getCACertificate() {
            return this.caCertificate;
        }

        /**
         * Looks only at the client certificate; the CA certificate is not considered.
         */
        public boolean hasCertificate() {
            return Strings.isNotEmpty(this.clientCertificate);
        }

        /**
         * A client certificate is required only for EAP_TLS under WPA2_Enterprise; for example,
         * PEAP or EAP_TTLS under WPA2_Enterprise returns false.
         */
        public boolean needsCertificate() {
            return this.security == EWifiSecurity.WPA2_Enterprise
                    && this.authentication == EWifi8021xAuthentication.EAP_TLS;
        }

        public IpConfig getIpConfig() {
            return this.ipconfig;
        }

        public boolean isHidden() {
            return this.hidden;
        }
    }

    /**
     * Store the network config for wireless network.
     *
     * @param config configuration settings
     */
    public void storeWifiConfiguration(final WifiConfig config);

    /**
     * Discovery of available Networks returned as a set of SSIDs.
     *
     * @return a set of SSIDs
     */
    public Set<String> discoverNetworks();
}

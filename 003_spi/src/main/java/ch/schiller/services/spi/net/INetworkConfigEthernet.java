package ch.schiller.services.spi.net;

/**
 * Service (interface) for configuration settings of the ethernet interface.
 *
 */
@FunctionalInterface
public interface INetworkConfigEthernet {
    /**
     * Configuration settings for ethernet interface.
     */
    static final class EthernetConfig {
        /**
         * Only the IP settings are held; ethernet needs no further options here.
         */
        private final IpConfig ipconfig;

        private EthernetConfig(final IpConfig ipconfig) {
            this.ipconfig = ipconfig;
        }

        /**
         * Factory for the private constructor; the ipconfig is stored as given, null included.
         */
        public static EthernetConfig createEthernetConfig(final IpConfig ipconfig) {
            return new EthernetConfig(ipconfig);
        }

        public IpConfig getIpConfig() {
            return this.ipconfig;
        }
    }

    /**
     * Store the ethernet configuration settings.
     *
     * @param config configuration settings
     */
    public void storeEthernetConfig(final EthernetConfig config);

}

/*
 * Applies a wifi setup through Connman and lists reachable networks. storeWifiConfiguration either
 * enables wifi or disables it. Enabling removes favorite wifi services and generated wifi
 * directories, writes one provisioning file, powers the wifi technology and connects to the SSID.
 * Disabling clears the same state and deletes that file. The constructor turns the allowed
 * EWifiSecurity values into Connman security strings, which discoverNetworks matches against each
 * service's Security list. Write, delete and power errors become NetworkConfigException, while
 * errors from removing services or directories and from connecting are only logged.
 */
package ch.schiller.services.embedded.net;

import ch.schiller.commons.Strings;
import ch.schiller.commons.io.IOUtils;
import ch.schiller.services.spi.net.EWifiSecurity;
import ch.schiller.services.spi.net.INetworkConfigWifi;
import ch.schiller.services.spi.net.IpConfig;
import ch.schiller.services.spi.net.NetworkConfigException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.net.Inet4Address;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of wifi network configuration using Connman.
 *
 */
public final class ConnmanNetworkConfigWifi implements INetworkConfigWifi {

    /**
     * Connman's state directory: it holds the provisioning file and is searched one level deep for
     * generated wifi directories.
     */
    private static final Path CONNMAN_CONFIG_DIR = Paths.get("/var/lib/connman");
    /**
     * One fixed file name, so each enable overwrites the previous network and disable deletes it;
     * only one network is provisioned here at a time.
     */
    private static final Path CONNMAN_WIFI_CONFIG_FILE = CONNMAN_CONFIG_DIR.resolve("ft1wifi.config");

    private static final Logger LOG = LoggerFactory.getLogger(ConnmanNetworkConfigWifi.class);

    private final ConnmanManager connmanMgr;
    /**
     * Holds Connman strings such as "psk", not enum constants, so they can be compared directly
     * with a service's Security list.
     */
    private final Set<String> allowedSecurityTypes;

    /**
     * Initializes the wireless network configuration.
     *
     * @param connmanMgr The DBus remote object used to access Connman.
     */
    public ConnmanNetworkConfigWifi(ConnmanManager connmanMgr) {
        // Passes every EWifiSecurity constant, so each constant must have a case in
        // getConnmanSecurityType or construction fails with UnsupportedOperationException.
        this(connmanMgr, EWifiSecurity.values());
    }

    /**
     * Initializes the wireless network configuration.
     *
     * @param connmanMgr The DBus remote object used to access Connman.
     * @param allowedSecurityTypes The allowed security types of wifi networks.
     */
    @SafeVarargs
    public ConnmanNetworkConfigWifi(ConnmanManager connmanMgr, EWifiSecurity... allowedSecurityTypes) {
        this.connmanMgr = Objects.requireNonNull(connmanMgr);
        // An empty set would make hasAllowedSecurityType reject every service, so it is refused up
        // front.
        if (allowedSecurityTypes == null || allowedSecurityTypes.length == 0) {
            throw new IllegalArgumentException("Must specify at least one security type");
        }

        // Mapping into a set collapses duplicates; WEP passed twice yields just {"wep"}.
        this.allowedSecurityTypes = Arrays.asList(allowedSecurityTypes).stream()
            .map(this::getConnmanSecurityType)
            .collect(Collectors.toSet());
    }

    /**
     * Scans only when wifi is powered; otherwise it returns the names Connman already lists.
     * Several services with one name appear once, and unnamed services are dropped.
     */
    public Set<String> discoverNetworks() {
        if (isWifiEnabled()) {
            connmanMgr.getTechnologyByType(ConnmanService.TYPE_WIFI).ifPresent(ConnmanTechnology::scan);
        }

        return connmanMgr.getServices().stream()
                .filter(ConnmanService::isWifi)
                .filter(service -> Strings.isNotBlank(service.getName()))
                .filter(this::hasAllowedSecurityType)
                .map(ConnmanService::getName)
                .collect(Collectors.toSet());
    }

    /**
     * Returns true on the first match, e.g. a Security list ["psk","wps"] with allowed {"psk"}
     * matches on "psk".
     */
    private boolean hasAllowedSecurityType(ConnmanService service) {
        for (String type : service.securityProperty().get()) {
            if (allowedSecurityTypes.contains(type)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Gives the same strings as convertSecurityTypeToString, so the discovery filter and the
     * written Security key use one vocabulary.
     */
    private String getConnmanSecurityType(EWifiSecurity security) {
        switch (security) {
            case NONE:
                return "none";
            case WEP:
                return "wep";
            case WPA_WPA2_Personal:
                return "psk";
            case WPA2_Enterprise:
                return "ieee8021x";
            default:
                throw new UnsupportedOperationException("Unsupported wifi security type");
        }
    }

    /**
     * Stores the configuration.
     *
     * @param config The configuration to store.
     *
     * @throws NetworkConfigException Thrown if an error occurs while storing the
     *             configuration.
     */
    @Override
    public void storeWifiConfiguration(WifiConfig config) {
        if (config.isWifiEnabled()) {
            enableWifi(config);
        } else {
            disableWifi();
        }
    }

    /**
     * Old favorites and generated directories are cleared before the file is written, and wifi is
     * powered only once the new file exists.
     */
    private void enableWifi(WifiConfig config) {
        try {
            // Remove other known wifi APs from Connman
            removeAllActiveConfigurations();

            // Remove automatically generated config files
            removeAutomaticWifiConfigFiles();

            writeWifiConfigFile(config);

            setWifiEnabled(true);
            // Pauses one second after powering on before looking up the service; an interrupt here
            // lands in the catch below.
            Thread.sleep(1000);

            // Connect to the configured network, scanning once if it is not known yet
            connectToWifi(config.getSSID());
        } catch (InterruptedException ex) {
            // Restores the interrupt flag, which catching InterruptedException cleared, so callers
            // can still see it.
            Thread.currentThread().interrupt();
            throw new NetworkConfigException("Interrupted while enabling wifi", ex);
        }
    }

    /**
     * Favorite services are removed while wifi may still be powered, then the power is cut and
     * both the provisioning file and generated directories are deleted.
     */
    private void disableWifi() {
        // Remove other known wifi APs from Connman
        removeAllActiveConfigurations();
        setWifiEnabled(false);

        // delete Connman configuration file
        deleteWifiConfigFile();
        removeAutomaticWifiConfigFiles();
    }

    private void writeWifiConfigFile(WifiConfig wifiConfig) {
        // newBufferedWriter truncates an existing file, so no keys from the previous network
        // survive.
        try (BufferedWriter writer = Files.newBufferedWriter(CONNMAN_WIFI_CONFIG_FILE)) {
            String configContent = buildConnmanWifiServiceContent(wifiConfig);
            // Logs a separate summary, not configContent, because the content carries the
            // passphrase in clear text.
            LOG.info("Apply WLAN config: {}", buildConnmanWifiServiceConfigForLog(wifiConfig));
            writer.write(configContent);
        } catch (IOException ex) {
            throw new NetworkConfigException("Error while writing wifi configuration to file", ex);
        }
    }

    /**
     * Builds one service section. For SSID "Lab Net", psk and DHCP the output is
     * "[service_ft1wifi]", "Type = wifi", "SSID = 4C6162204E6574", "Passphrase = …", "Security =
     * psk", "IPv4 = dhcp", "IPv6 = off".
     */
    private String buildConnmanWifiServiceContent(WifiConfig config) {
        StringBuilder wlanConfig = new StringBuilder();

        wlanConfig.append(String.format("[service_ft1wifi]%n"));
        wlanConfig.append(String.format("Type = wifi%n"));
        // An empty SSID writes neither a Name nor an SSID key.
        if (Strings.isNotEmpty(config.getSSID())) {
            // Names with non-ASCII characters or spaces are configured with the hex format of the SSID
            if (hasSpecialCharsInSSID(config.getSSID())) {
                wlanConfig.append(String.format("SSID = %s%n", convertSSID2Hex(config.getSSID())));
            } else {
                wlanConfig.append(String.format("Name = %s%n", config.getSSID()));
            }
        }

        // The authentication method is read only for enterprise security; other types get no EAP
        // keys.
        if (config.getSecurity() == EWifiSecurity.WPA2_Enterprise) {
            switch (config.getAuthentication()) {
                case PEAP:
                    wlanConfig.append(String.format("EAP = peap%n"));
                    wlanConfig.append(String.format("Phase2 = MSCHAPV2%n"));
                    break;
                case EAP_TLS:
                    wlanConfig.append(String.format("EAP = tls%n"));
                    wlanConfig.append(String.format("ClientCertFile = %s%n", config.getClientCertificate()));
                    wlanConfig.append(String.format("PrivateKeyFile = %s%n", config.getClientCertificate()));
                    if (config.hasPassphrase()) {
                        wlanConfig.append(String.format("PrivateKeyPassphrase = %s%n", config.getPassphrase()));
                    }
                    if (Strings.isNotBlank(config.getCACertificate())) {
                        wlanConfig.append(String.format("CACertFile = %s%n", config.getCACertificate()));
                    }
                    break;
                case EAP_TTLS:
                    wlanConfig.append(String.format("EAP = ttls%n"));
                    wlanConfig.append(String.format("Phase2 = MSCHAPV2%n"));
                    if (Strings.isNotBlank(config.getCACertificate())) {
                        wlanConfig.append(String.format("CACertFile = %s%n", config.getCACertificate()));
                    }
                    break;
                default:
                    LOG.warn("Unsupported security protocol configured: {}", config.getAuthentication());
                    break;
            }
        }

        // Identity is written only when a username is both present and required by the
        // configuration.
        if (config.hasUsername() && config.needsUsername()) {
            wlanConfig.append(String.format("Identity = %s%n", config.getUsername()));
        }

        // The key is written when a passphrase is set or required, so a required but unset
        // passphrase still produces a Passphrase line.
        if (config.hasPassphrase() || config.needsPassphrase()) {
            wlanConfig.append(String.format("Passphrase = %s%n", config.getPassphrase()));
        }

        if (config.hasAnonymousIdentity() && config.needsUsername()) {
            wlanConfig.append(String.format("AnonymousIdentity = %s%n", config.getAnonymousIdentity()));
        }

        wlanConfig.append(String.format("Security = %s%n", convertSecurityTypeToString(config.getSecurity())));

        IpConfig ipconfig = config.getIpConfig();
        // DHCP and static addressing both turn IPv6 off.
        if (ipconfig.isUseDHCP()) {
            wlanConfig.append("IPv4 = dhcp\n");
            wlanConfig.append("IPv6 = off\n");
        } else {
            wlanConfig.append("IPv4 = ");
            wlanConfig.append(toString(ipconfig.getStaticAddress()))
                    .append('/');
            wlanConfig.append(toString(ipconfig.getSubnetMask()))
                    .append('/');
            wlanConfig.append(toString(ipconfig.getDefaultGatewayAddress()))
                    .append('\n');
            wlanConfig.append("IPv6 = off\n");
            // Nameservers is written only for static addressing, and only when a DNS address
            // exists.
            if (ipconfig.getDnsAddress() != null) {
                wlanConfig.append(String.format("Nameservers = %s%n", toString(ipconfig.getDnsAddress())));
            }
        }

        if (config.isHidden()) {
            wlanConfig.append("Hidden = true\n");
        }

        return wlanConfig.toString();
    }

    /**
     * Follows the content builder but reports the passphrase only as true or false and leaves out
     * EAP key lines and the anonymous identity; fields are comma separated.
     */
    private String buildConnmanWifiServiceConfigForLog(WifiConfig config) {
        StringBuilder wlanConfig = new StringBuilder();
        if (Strings.isNotEmpty(config.getSSID())) {
            // Names with non-ASCII characters or spaces are configured with the hex format of the SSID
            if (hasSpecialCharsInSSID(config.getSSID())) {
                wlanConfig.append("SSID=").append(convertSSID2Hex(config.getSSID())).append(',');
            } else {
                wlanConfig.append("Name=").append(config.getSSID()).append(',');
            }
        } else {
            wlanConfig.append("SSID not configured,");
        }
        if (config.hasUsername() && config.needsUsername()) {
            wlanConfig.append("Username=").append(config.getUsername()).append(',');
        }
        wlanConfig.append("Passphrase=");
        // Uses the same condition as the Passphrase key, so the log shows whether that key was
        // written.
        wlanConfig.append(config.hasPassphrase() || config.needsPassphrase() ? Boolean.TRUE : Boolean.FALSE);
        wlanConfig.append(',');

        if (config.hasCertificate() && config.needsCertificate()) {
            wlanConfig.append("Certificate=").append(config.getClientCertificate()).append(',');
        }

        wlanConfig.append("Security=").append(convertSecurityTypeToString(config.getSecurity())).append(',');

        if (config.getSecurity() == EWifiSecurity.WPA2_Enterprise) {
            wlanConfig.append("Authentication=").append(config.getAuthentication()).append(',');
        }

        IpConfig ipconfig = config.getIpConfig();
        if (ipconfig.isUseDHCP()) {
            wlanConfig.append("IPv4 = dhcp\n");
        } else {
            wlanConfig.append("IPv4 = ");
            wlanConfig.append(toString(ipconfig.getStaticAddress()))
                    .append('/');
            wlanConfig.append(toString(ipconfig.getSubnetMask()))
                    .append('/');
            wlanConfig.append(toString(ipconfig.getDefaultGatewayAddress()))
                    .append(',');
            if (ipconfig.getDnsAddress() != null) {
                wlanConfig.append(String.format("Nameservers = %s", toString(ipconfig.getDnsAddress())))
                        .append(',');
            }
        }

        if (config.isHidden()) {
            wlanConfig.append("Hidden=true");
        }

        return wlanConfig.toString();
    }

    /**
     * True for any non-ASCII character or a plain space; "Café" and "Lab Net" are true, while
     * "Lab-Net" is false and other whitespace such as tabs is not checked.
     */
    private boolean hasSpecialCharsInSSID(String ssid) {
        CharsetEncoder asciiEncoder = StandardCharsets.US_ASCII.newEncoder();
        return !asciiEncoder.canEncode(ssid) || ssid.contains(" ");
    }

    /**
     * A null address becomes an empty string, leaving an empty slot in the IPv4 line.
     */
    private String toString(Inet4Address address) {
        return address != null ? address.getHostAddress() : "";
    }

    /**
     * Encodes the UTF-8 bytes as two uppercase hex digits each; negative bytes print unsigned, so
     * "Café" gives 436166C3A9.
     */
    private String convertSSID2Hex(String ssid) {
        byte[] bytes = ssid.getBytes(StandardCharsets.UTF_8);
        StringBuilder hexString = new StringBuilder(2 * bytes.length);
        for (byte octet : bytes) {
            hexString.append(String.format("%02X", octet));
        }
        return hexString.toString();
    }

    private String convertSecurityTypeToString(EWifiSecurity securityType) {
        switch (securityType) {
            case NONE:
                return "none";
            case WEP:
                return "wep";
            case WPA_WPA2_Personal:
                return "psk";
            case WPA2_Enterprise:
                return "ieee8021x";
            default:
                throw new UnsupportedOperationException(String.format("Security type %s not supported", securityType));
        }
    }

    private void deleteWifiConfigFile() {
        try {
            // A missing file is not an error, so disabling twice succeeds.
            Files.deleteIfExists(CONNMAN_WIFI_CONFIG_FILE);
        } catch (IOException ex) {
            throw new NetworkConfigException("Error while removing wifi configuration file", ex);
        }
    }

    /**
     * Writes Powered only when the current state differs. If no wifi technology exists, get()
     * throws, and the catch wraps that into NetworkConfigException.
     */
    private void setWifiEnabled(boolean enabled) {
        if (isWifiEnabled() != enabled) {
            try {
                LOG.info("Set wifi enabled: {}", enabled);
                connmanMgr.getTechnologyByType(ConnmanService.TYPE_WIFI).get().poweredProperty().set(enabled);
            } catch (Exception ex) {
                throw new NetworkConfigException("Error while enabling/disabling wifi", ex);
            }
        }
    }

    /**
     * A missing wifi technology counts as not powered.
     */
    private boolean isWifiEnabled() {
        return connmanMgr.getTechnologyByType(ConnmanService.TYPE_WIFI)
                .map(ConnmanTechnology::isPowered)
                .orElse(Boolean.FALSE);
    }

    private void removeAllActiveConfigurations() {
        // Iterates a snapshot of the service list.
        List<ConnmanService> services = new ArrayList<>(connmanMgr.getServices());
        for (ConnmanService service : services) {
            // Only favorite wifi services are removed; wired and non-favorite services are
            // untouched.
            if (service.isFavorite()) {
                if (service.isWifi()) {
                    try {
                        if (service.isConnected()) {
                            // A connected service is disconnected before it is removed.
                            service.disconnect();
                        }
                        service.remove();
                    } catch (Exception ex) {
                        // A failure for one service is logged by name, without the exception, and
                        // the loop goes on with the rest.
                        LOG.error("Error while removing wifi configuration {}", service.getName());
                    }
                }
            }
        }
    }

    /**
     * Remove automatically generated WLAN config directories.
     */
    private void removeAutomaticWifiConfigFiles() {
        // Depth 1 visits the directory itself and its direct entries; the directory's own name
        // "connman" fails the "wifi" prefix test, so it is never deleted.
        try (Stream<Path> configDirEntries = Files.walk(CONNMAN_CONFIG_DIR, 1)) {
            final Set<Path> wifiConfigDirs = configDirEntries
                    .filter(dir -> Files.isDirectory(dir))
                    .filter(path -> path.getFileName().toString().startsWith("wifi"))
                    .collect(Collectors.toSet());
            for (Path wifiConfigDir : wifiConfigDirs) {
                LOG.info("Delete wifi config dir {}", wifiConfigDir);
                IOUtils.deleteDirectory(wifiConfigDir);
            }
        } catch (IOException ex) {
            // Listing errors are logged, not thrown, so enabling and disabling continue.
            LOG.error("Error while removing automatic wifi config files", ex);
        }
    }

    /**
     * Looks the SSID up by service name, scans once and retries if it is absent. Connect errors
     * are only logged, so storeWifiConfiguration returns normally even when no connection is made.
     */
    private void connectToWifi(String ssid) {
        Optional<ConnmanService> wifiService = connmanMgr.getServiceByName(ssid);
        if (!wifiService.isPresent()) {
            // Scan and search again
            connmanMgr.getTechnologyByType(ConnmanService.TYPE_WIFI).ifPresent(ConnmanTechnology::scan);
            wifiService = connmanMgr.getServiceByName(ssid);
        }

        if (wifiService.isPresent() && !wifiService.get().isConnected()) {
            try {
                LOG.info("Connect wifi to {}", ssid);
                wifiService.get().connect();
            } catch (Exception ex) {
                LOG.info("Connect returned error: {}", ex.getMessage());
            }
        } else {
            LOG.info("Connect wifi to {} failed: service not found", ssid);
        }
    }
}

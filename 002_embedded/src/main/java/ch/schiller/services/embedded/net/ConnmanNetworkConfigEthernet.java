/*
 * Turns an EthernetConfig into a Connman service config and writes it to a fixed file under
 * /var/lib/connman, replacing any earlier content. buildConnmanEthernetServiceContent produces the
 * text; storeEthernetConfig logs it and writes it.
 */
package ch.schiller.services.embedded.net;

import ch.schiller.services.spi.net.INetworkConfigEthernet;
import ch.schiller.services.spi.net.IpConfig;
import ch.schiller.services.spi.net.NetworkConfigException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.net.Inet4Address;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the ethernet configuration file used by the
 * Connman network service manager.
 *
 */
public final class ConnmanNetworkConfigEthernet implements INetworkConfigEthernet {
	private static final Logger LOG = LoggerFactory.getLogger(ConnmanNetworkConfigEthernet.class);

	public static final String CONNMAN_ETHERNET_CONFIG_FILE = "/var/lib/connman/ft1ethernet.config";


	@Override
	public void storeEthernetConfig(EthernetConfig config) {
		Path configFile = Paths.get(CONNMAN_ETHERNET_CONFIG_FILE);
		// Files.newBufferedWriter with no options creates the file or truncates it. An IOException
		// is rethrown as NetworkConfigException, which must be unchecked because the method
		// declares no checked exceptions.
		try (BufferedWriter writer = Files.newBufferedWriter(configFile)) {
			String configContent = buildConnmanEthernetServiceContent(config);
			LOG.info("Store network configuration file:\n{}", configContent);
			writer.write(configContent);
		} catch (IOException ex) {
			throw new NetworkConfigException(String.format("Error while writing network configuration to %s", CONNMAN_ETHERNET_CONFIG_FILE), ex);
		}
	}



	/**
	 * Build the IP4 configuration of the ethernet service used by Connman.
	 *
	 * Example:
	 * [service_ft1ethernet]
	 * Type = ethernet
	 * IPv4 = dhcp
	 *
	 * @return The complete IP4 config section.
	 */
	private String buildConnmanEthernetServiceContent(EthernetConfig config) {
		StringBuilder ethConfig = new StringBuilder();

		ethConfig.append("[service_ft1ethernet]\n");
		ethConfig.append("Type = ethernet\n");

		IpConfig ipconfig = config.getIpConfig();
		// With DHCP, the static addresses and the DNS address are not written.
		if (ipconfig.isUseDHCP()) {
			ethConfig.append("IPv4 = dhcp\n");
		} else {
			// The static form is address/mask/gateway on one line, for example IPv4 = A/M/G. A
			// null part becomes an empty string, so a missing gateway gives A/M/ with the slash
			// kept.
			ethConfig.append("IPv4 = ");
			ethConfig.append(toString(ipconfig.getStaticAddress())).append('/');
			ethConfig.append(toString(ipconfig.getSubnetMask())).append('/');
			ethConfig.append(toString(ipconfig.getDefaultGatewayAddress())).append('\n');
			if (ipconfig.getDnsAddress() != null) {
				// %n is the platform line separator, which on Linux is the same \n the other lines
				// use.
				ethConfig.append(String.format("Nameservers = %s%n", toString(ipconfig.getDnsAddress())));
			}
		}

		return ethConfig.toString();
	}

	private String toString(Inet4Address address) {
		return (address != null) ? address.getHostAddress() : "";
	}
}

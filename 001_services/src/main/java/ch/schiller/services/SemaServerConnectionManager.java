/*
 * Pushes a server connection configuration, built from observed host, port, credential and
 * certificate properties, to ServerConnectionUtil. The constructor pushes once if the EMR setting
 * is SchillerServer. After that, any change to a connection property, or a switch of the EMR
 * setting to SchillerServer, rebuilds and pushes a fresh configuration.
 */
package ch.schiller.services;

import ch.schiller.semaserver.util.ServerConnectionConfig;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.services.spi.net.EEmrIntegration;

import javafx.beans.property.ReadOnlyObjectProperty;

/**
 * Ensures that the json web services always have the correct connection configuration to the {@link ServerConnectionUtil}.
 * Given properties will be attached by listeners and will update if they change.
 */
public class SemaServerConnectionManager
{
	private final ReadOnlyObjectProperty<String> host;
	private final ReadOnlyObjectProperty<Boolean> validateCertificate;
	private final ReadOnlyObjectProperty<Integer> port;
	private final ReadOnlyObjectProperty<String> user;
	private final ReadOnlyObjectProperty<String> password;

	public static final String PROTOCOL = "https";
	public static final String SERVER = "/SemaServer";

	public SemaServerConnectionManager(ReadOnlyObjectProperty<EEmrIntegration> emrSetting,
			ReadOnlyObjectProperty<String> host, ReadOnlyObjectProperty<Boolean> validateCertificate,
			ReadOnlyObjectProperty<Integer> port, ReadOnlyObjectProperty<String> user, ReadOnlyObjectProperty
					<String> password)
	{
		this.host = host;
		this.validateCertificate = validateCertificate;
		this.port = port;
		this.user = user;
		this.password = password;

		// The first push happens here only for SchillerServer; for any other setting it waits for
		// a listener to fire.
		if (emrSetting.get() == EEmrIntegration.SchillerServer) {
			updateConnection();
		}

		// These listeners do not check the EMR setting, so a host or port change pushes a
		// configuration under any integration.
		host.addListener(e -> updateConnection());
		port.addListener(e -> updateConnection());
		user.addListener(e -> updateConnection());
		password.addListener(e -> updateConnection());
		validateCertificate.addListener(e -> updateConnection());

		emrSetting.addListener((observable, oldValue, newValue) -> {
			if (newValue == EEmrIntegration.SchillerServer) {
				updateConnection();
			}
		});
	}

	private ServerConnectionConfig getServerConfig()
	{
		// Reads each property's value at call time, so every push carries the latest settings,
		// always over https with the /SemaServer path.
		ServerConnectionConfig config = new ServerConnectionConfig(PROTOCOL, host.get(), port.get(), SERVER, user.get(),
				password.get());
		config.setValidateCertificate(validateCertificate.get());
		return config;
	}

	private void updateConnection()
	{
		ServerConnectionUtil.createOrUpdateConnection(getServerConfig());
	}
}

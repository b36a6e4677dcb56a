/*
 * Registers the EMR integration services in ServiceLookup: a server connection manager built from
 * the integration setting properties, a link manager, the order service and a KeepAliveService. It
 * then keeps them in step with the integration type setting. Switching to SchillerServer starts
 * keep-alive, and switching away stops it and clears server connections. The link manager is
 * enabled only while the type is SchillerLink. Device id changes reach it through a
 * DelayedChangeListener set to 3 seconds.
 */
package ch.schiller.services.embedded.net;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.schillerlink.client.SchillerLinkManager;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.services.KeepAliveService;
import ch.schiller.services.SemaServerConnectionManager;
import ch.schiller.services.embedded.AbstractInitializer;
import ch.schiller.services.settings.DelayedChangeListener;
import ch.schiller.services.spi.net.EEmrIntegration;
import ch.schiller.services.spi.net.EmrIntegrationSettingProvider;
import ch.schiller.services.spi.order.IOrderService;

import java.util.concurrent.TimeUnit;

import javafx.beans.property.ReadOnlyObjectProperty;

public final class EmrIntegrationInitializer extends AbstractInitializer {

	private final EmrIntegrationSettingProvider emrIntegrationConfig;
	private final ReadOnlyObjectProperty<String> deviceId;
	private final IOrderService orderService;

	public EmrIntegrationInitializer(final EmrIntegrationSettingProvider emrIntegrationConfig,
			final ReadOnlyObjectProperty<String> deviceId, final IOrderService orderService) {
		this.emrIntegrationConfig = emrIntegrationConfig;
		this.deviceId = deviceId;
		this.orderService = orderService;
	}

	@Override
	protected void initialize() {
		ServiceLookup.add(new SemaServerConnectionManager(this.emrIntegrationConfig.getIntegrationTypeProperty(),
				this.emrIntegrationConfig.getSchillerServerHostProperty(), this.emrIntegrationConfig.getSchillerServerValidateCertificate(),
				this.emrIntegrationConfig.getSchillerServerPortProperty(), this.emrIntegrationConfig.getSchillerServerUserProperty(),
				this.emrIntegrationConfig.getSchillerServerPasswordProperty()));
		ServiceLookup.add(createSchillerLinkManager());
		ServiceLookup.add(this.orderService);
		initializeKeepAliveService();
		// Acts only when leaving SchillerServer for another type; switching to SchillerServer
		// leaves existing connections alone.
		this.emrIntegrationConfig.getIntegrationTypeProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != EEmrIntegration.SchillerServer) {
				ServerConnectionUtil.clearServerConnections();
			}
		});
	}

	private void initializeKeepAliveService() {
		// The service must be registered before the listener below runs, because the listener
		// finds it by lookup rather than holding a reference.
		ServiceLookup.add(new KeepAliveService());
		this.emrIntegrationConfig.getIntegrationTypeProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue == EEmrIntegration.SchillerServer) {
				ServiceLookup.lookup(KeepAliveService.class).start();
			} else {
				ServiceLookup.lookup(KeepAliveService.class).stop();
			}
		});
		// The listener reacts only to later changes, so a type that is already SchillerServer at
		// startup has to be started here.
		if (this.emrIntegrationConfig.getIntegrationTypeProperty().get() == EEmrIntegration.SchillerServer) {
			ServiceLookup.lookup(KeepAliveService.class).start();
		}
	}

	private SchillerLinkManager createSchillerLinkManager() {
		final SchillerLinkManager schillerLinkMgr = new SchillerLinkManager();
		// Seeds the current id at once, because the delayed listener only reacts to later changes.
		schillerLinkMgr.deviceIdProperty().set(this.deviceId.get());
		this.deviceId.addListener(new DelayedChangeListener(3, TimeUnit.SECONDS,
				() -> schillerLinkMgr.deviceIdProperty().set(this.deviceId.get())));
		// Binding keeps enabled equal to "type is SchillerLink"; a bound JavaFX property rejects
		// direct set calls, so enabling must go through the setting.
		schillerLinkMgr.enabledProperty().bind(this.emrIntegrationConfig.getIntegrationTypeProperty().isEqualTo(EEmrIntegration.SchillerLink));
		return schillerLinkMgr;
	}
}

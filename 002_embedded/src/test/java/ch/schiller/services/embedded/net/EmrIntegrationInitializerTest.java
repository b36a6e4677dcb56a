/*
 * Checks that EmrIntegrationInitializer registers in ServiceLookup the connection services of the
 * integration type selected in the settings, and swaps them when that selection changes. setUp
 * starts a local data server and link server and points the settings and the link port system
 * property at their ports before any initializer runs. tearDown first selects None on the FX
 * thread, then stops the keep-alive, removes the registered services and clears the server
 * connections, so the next test starts with nothing registered. keepAliveRunning reads the
 * keep-alive's private task field to tell whether it is scheduled.
 */
package ch.schiller.services.embedded.net;

import static ch.schiller.services.embedded.net.SettingProviders.writable;
import static ch.schiller.services.embedded.net.StandInNetworkDaemons.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.model.WorkItem;
import ch.schiller.schillerlink.client.SchillerLinkManager;
import ch.schiller.schillerlink.client.SchillerLinkServices;
import ch.schiller.schillerlink.standin.LinkServer;
import ch.schiller.semaserver.standin.DataServer;
import ch.schiller.semaserver.util.IServerConnection;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.services.FxToolkit;
import ch.schiller.services.KeepAliveService;
import ch.schiller.services.SemaServerConnectionManager;
import ch.schiller.services.spi.net.EEmrIntegration;
import ch.schiller.services.spi.net.EmrIntegrationSettingProvider;
import ch.schiller.services.spi.order.IOrderService;

import java.lang.reflect.Field;
import java.time.ZoneId;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** I2: the connection services of the selected EMR integration, registered and following the selection. */
class EmrIntegrationInitializerTest {

    /**
     * Started in setUp; its port goes into the server port setting and is later expected back as
     * the port of the registered IServerConnection.
     */
    private final DataServer dataServer = new DataServer();
    /**
     * Its port reaches SchillerLinkManager only through the system property set in setUp, so that
     * property must exist before the initializer runs.
     */
    private final LinkServer linkServer = new LinkServer();
    /**
     * A proxy whose getters each answer their own property, null until written, so setUp must fill
     * host, port and certificate validation itself.
     */
    private final EmrIntegrationSettingProvider settings = SettingProviders.of(EmrIntegrationSettingProvider.class);
    /**
     * Starts as DEV-1; followsTheSelection changes it to DEV-2 and expects the link manager to
     * take the new value.
     */
    private final SimpleObjectProperty<String> deviceId = new SimpleObjectProperty<>("DEV-1");
    /**
     * Its methods do nothing; only its identity matters, as the tests assertSame that the
     * initializer registers this very instance.
     */
    private final IOrderService orders = new IOrderService() {
        @Override
        public void orderReceived(final WorkItem wi) {
        }

        @Override
        public ReadOnlyObjectProperty<WorkItem> waitingOrderProperty() {
            return null;
        }

        @Override
        public void startOrderedRecording() {
        }
    };

    @BeforeEach
    void setUp() throws Exception {
        FxToolkit.start();
        // start returns the port the link server listens on, which is handed over as text in the
        // system property.
        System.setProperty(SchillerLinkManager.PORT_PROPERTY, String.valueOf(linkServer.start()));
        // Loopback host with certificate validation off, so the connection goes to the local data
        // server started here.
        writable(settings.getSchillerServerHostProperty()).set("127.0.0.1");
        writable(settings.getSchillerServerPortProperty()).set(dataServer.start());
        writable(settings.getSchillerServerValidateCertificate()).set(false);
    }

    @AfterEach
    void tearDown() throws Exception {
        // Selecting None on the FX thread lets the initializer take down what it started, as
        // followsTheSelection shows it does, before the services themselves are removed below.
        FxToolkit.run(() -> writable(settings.getIntegrationTypeProperty()).set(EEmrIntegration.None));
        ServiceLookup.lookup(KeepAliveService.class).stop();
        // Removing these three makes the next test's initializer register fresh instances instead
        // of finding this test's.
        for (final Class<?> type : new Class<?>[] {KeepAliveService.class, SchillerLinkManager.class, SemaServerConnectionManager.class}) {
            ServiceLookup.remove(ServiceLookup.lookup(type));
        }
        ServiceLookup.remove(orders);
        // Without this, isServerReachable and getServerConnection in the next test could answer
        // for this test's connection.
        ServerConnectionUtil.clearServerConnections();
        System.clearProperty(SchillerLinkManager.PORT_PROPERTY);
        dataServer.stop();
        linkServer.stop();
    }

    @Test
    void registersServerConnectionKeepAliveAndOrderService() throws Exception {
        // Written before the initializer exists, so no listener runs; the initializer reads
        // SchillerServer as its starting selection.
        writable(settings.getIntegrationTypeProperty()).set(EEmrIntegration.SchillerServer);
        FxToolkit.run(new EmrIntegrationInitializer(settings, deviceId, orders));

        // The same instance passed in, not a copy or a new service.
        assertSame(orders, ServiceLookup.lookup(IOrderService.class));
        assertEquals(dataServer.getPort(), ServiceLookup.lookup(IServerConnection.class).getServerConnectionConfig().getPort());
        assertTrue(ServerConnectionUtil.isServerReachable());
        assertTrue(keepAliveRunning());
        // Only the selected integration's services are registered: the link services stay absent
        // while the server is selected.
        assertFalse(ServiceLookup.lookupOptional(SchillerLinkServices.class).isPresent());
    }

    /** Link while selected (with the device id, a change of it later), server connection and keep-alive while selected. */
    @Test
    void followsTheSelection() throws Exception {
        // Starting from None, nothing may be registered and the keep-alive must not be scheduled.
        writable(settings.getIntegrationTypeProperty()).set(EEmrIntegration.None);
        FxToolkit.run(new EmrIntegrationInitializer(settings, deviceId, orders));
        assertFalse(ServiceLookup.lookupOptional(IServerConnection.class).isPresent());
        assertFalse(keepAliveRunning());

        // The change is made on the FX thread where the initializer's listener runs; the
        // assertions right after it expect the services to be in place once run returns.
        FxToolkit.run(() -> writable(settings.getIntegrationTypeProperty()).set(EEmrIntegration.SchillerLink));
        assertEquals(ZoneId.systemDefault(), ServiceLookup.lookup(SchillerLinkServices.class).getServerTimeZone());
        final SchillerLinkManager link = ServiceLookup.lookup(SchillerLinkManager.class);
        assertEquals("DEV-1", link.deviceIdProperty().get());
        // The device id is passed on to the link manager later, not within this run, hence the
        // wait below.
        FxToolkit.run(() -> deviceId.set("DEV-2"));
        waitUntil(() -> "DEV-2".equals(link.deviceIdProperty().get()));
        // While the link is selected, no server connection exists.
        assertFalse(ServerConnectionUtil.getServerConnection().isPresent());

        // Switching straight from link to server removes the link services and starts the server
        // connection and keep-alive.
        FxToolkit.run(() -> writable(settings.getIntegrationTypeProperty()).set(EEmrIntegration.SchillerServer));
        assertFalse(ServiceLookup.lookupOptional(SchillerLinkServices.class).isPresent());
        assertTrue(ServerConnectionUtil.isServerReachable());
        assertTrue(keepAliveRunning());

        FxToolkit.run(() -> writable(settings.getIntegrationTypeProperty()).set(EEmrIntegration.None));
        assertFalse(ServiceLookup.lookupOptional(IServerConnection.class).isPresent());
        assertFalse(keepAliveRunning());
    }

    /**
     * A non-null keepAliveTask is taken to mean the keep-alive is scheduled; renaming that private
     * field breaks this check with NoSuchFieldException.
     */
    private static boolean keepAliveRunning() throws ReflectiveOperationException {
        final Field task = KeepAliveService.class.getDeclaredField("keepAliveTask");
        task.setAccessible(true);
        return task.get(ServiceLookup.lookup(KeepAliveService.class)) != null;
    }
}

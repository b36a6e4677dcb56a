// Stand-in for the device's D-Bus network daemons (connman, wpa_supplicant): a private bus with both daemons on it.
package ch.schiller.stubs.dbus;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.freedesktop.dbus.DBusMatchRule;
import org.freedesktop.dbus.bin.EmbeddedDBusDaemon;
import org.freedesktop.dbus.connections.BusAddress;
import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.interfaces.DBusSigHandler;
import org.freedesktop.dbus.messages.DBusSignal;

/**
 * Starts dbus-java's embedded bus daemon on a unix socket and puts connman ({@link ConnmanDaemon})
 * and wpa_supplicant ({@link SupplicantDaemon}) on it under their well-known names. Pointing
 * DBUS_SYSTEM_BUS_ADDRESS at the same address makes the project's system bus connection talk to
 * them. Keep one instance per JVM: dbus-java shares connections per address, so a bus restarted
 * at the same address would leave the project with a dead shared connection; {@link #reset}
 * empties both daemons between tests instead.
 */
public final class NetworkDaemons implements Closeable {

    /** The stand-in's own signal marking a point in the daemons' signals; no daemon sends it. */
    private static final String MARK_INTERFACE = "ch.schiller.stubs.dbus.NetworkDaemons";

    private final EmbeddedDBusDaemon bus;
    private final DBusConnection connection;
    private final ConnmanDaemon connman;
    private final SupplicantDaemon supplicant;

    private NetworkDaemons(final EmbeddedDBusDaemon bus, final DBusConnection connection) throws DBusException {
        this.bus = bus;
        this.connection = connection;
        this.connman = new ConnmanDaemon(connection);
        this.supplicant = new SupplicantDaemon(connection);
        connection.requestBusName(ConnmanDaemon.BUS_NAME);
        connection.requestBusName(SupplicantDaemon.BUS_NAME);
    }

    /**
     * @param address a unix socket address, e.g. {@code unix:path=/tmp/bus/system_bus_socket}; a
     *                stale socket file there is removed
     */
    public static NetworkDaemons start(final String address) throws IOException, DBusException {
        final BusAddress busAddress = BusAddress.of(address);
        final Path socket = Paths.get(busAddress.getParameterValue("path"));
        Files.createDirectories(socket.getParent());
        Files.deleteIfExists(socket);
        final EmbeddedDBusDaemon bus = new EmbeddedDBusDaemon(busAddress.getListenerAddress());
        bus.startInBackgroundAndWait(10_000);
        return new NetworkDaemons(bus, DBusConnectionBuilder.forAddress(address).withShared(false).build());
    }

    public ConnmanDaemon connman() {
        return connman;
    }

    public SupplicantDaemon supplicant() {
        return supplicant;
    }

    /**
     * Empties both daemons, as after a fresh start, then waits as {@link #awaitSignalsHandled}, so
     * no signal sent for the objects of an earlier test reaches those of the next.
     */
    public void reset(final DBusConnection client) throws DBusException, InterruptedException {
        connman.reset();
        supplicant.reset();
        awaitSignalsHandled(client);
    }

    /**
     * Returns once the client connection has handled every signal the daemons sent so far: a
     * connection handles its signals in order, so it has when it handles one sent now.
     */
    public void awaitSignalsHandled(final DBusConnection client) throws DBusException, InterruptedException {
        final DBusMatchRule rule = new DBusMatchRule("signal", MARK_INTERFACE, "Mark");
        final CountDownLatch handled = new CountDownLatch(1);
        final DBusSigHandler<DBusSignal> handler = signal -> handled.countDown();
        client.addGenericSigHandler(rule, handler);
        try {
            connection.sendMessage(new DBusSignal(null, "/", MARK_INTERFACE, "Mark", null));
            if (!handled.await(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("The client did not handle the mark signal");
            }
        } finally {
            client.removeGenericSigHandler(rule, handler);
        }
    }

    @Override
    public void close() throws IOException {
        connection.disconnect();
        bus.close();
    }
}

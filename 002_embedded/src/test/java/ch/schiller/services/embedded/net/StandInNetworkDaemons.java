package ch.schiller.services.embedded.net;

import ch.schiller.services.FxToolkit;
import ch.schiller.stubs.dbus.NetworkDaemons;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.freedesktop.dbus.connections.impl.DBusConnection;

/**
 * The stand-in connman and wpa_supplicant on the bus that DBUS_SYSTEM_BUS_ADDRESS (set by surefire)
 * names, started once per test JVM, as the project's shared system bus connection outlives a test.
 */
public final class StandInNetworkDaemons {

    private static NetworkDaemons daemons;

    private StandInNetworkDaemons() {
    }

    /** The daemons, emptied of what earlier tests left, once the project has applied their last signals. */
    public static synchronized NetworkDaemons daemons() throws Exception {
        if (daemons == null) {
            daemons = NetworkDaemons.start(System.getenv("DBUS_SYSTEM_BUS_ADDRESS"));
        }
        daemons.reset(DBusConnection.getConnection(DBusConnection.DBusBusType.SYSTEM));
        FxToolkit.run(() -> {
        });
        return daemons;
    }

    /**
     * Waits until the signals of the daemons' set-up are gone, so a manager created next reads the
     * set-up only once: on its creation, not again from signals still on their way.
     */
    public static void settle() throws Exception {
        daemons.awaitSignalsHandled(DBusConnection.getConnection(DBusConnection.DBusBusType.SYSTEM));
        FxToolkit.run(() -> {
        });
    }

    /** Waits until the condition holds on the FX thread, where the project applies the daemons' signals. */
    public static void waitUntil(final BooleanSupplier condition) throws Exception {
        FxToolkit.await(Duration.ofSeconds(10), () -> FxToolkit.call(condition::getAsBoolean));
    }
}

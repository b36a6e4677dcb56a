package ch.schiller.services.embedded.net;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.services.FxToolkit;
import ch.schiller.stubs.dbus.ConnmanDaemon;
import ch.schiller.stubs.dbus.NetworkDaemons;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * The stand-in connman and wpa_supplicant on the bus that DBUS_SYSTEM_BUS_ADDRESS (set by surefire)
 * names, started once per test JVM, as the project's shared system bus connection outlives a test.
 * The connman tests extend it: each gets the emptied connman, and the manager it made is destroyed.
 */
public abstract class StandInNetworkDaemons {

    /**
     * One instance per JVM, shared by all test classes.
     */
    private static NetworkDaemons daemons;

    protected ConnmanDaemon connman;
    protected ConnmanManager manager;

    @BeforeEach
    protected void startConnman() throws Exception {
        FxToolkit.start();
        connman = daemons().connman();
    }

    @AfterEach
    protected void destroyManager() throws Exception {
        // Null when the test created no manager.
        if (manager != null) {
            ServiceLookup.remove(manager);
            manager.destroy();
        }
    }

    /** The daemons, emptied of what earlier tests left, once the project has applied their last signals. */
    public static synchronized NetworkDaemons daemons() throws Exception {
        if (daemons == null) {
            // The address comes from the environment. If surefire does not set it, the daemons are
            // started with null.
            daemons = NetworkDaemons.start(System.getenv("DBUS_SYSTEM_BUS_ADDRESS"));
        }
        // Reset on every call, so each test starts empty, even after the first start.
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
        // The condition is evaluated on the FX thread on each try and fails after 10 s.
        FxToolkit.await(Duration.ofSeconds(10), () -> FxToolkit.call(condition::getAsBoolean));
    }
}

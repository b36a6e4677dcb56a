package ch.schiller.services.embedded.dbus;

import java.util.Objects;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.freedesktop.dbus.DBusPath;
import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.handlers.AbstractSignalHandlerBase;
import org.freedesktop.dbus.interfaces.DBusInterface;
import org.freedesktop.dbus.messages.DBusSignal;

/**
 * Passes a signal to the consumer only when it comes from the filtered object path; a null filter
 * accepts signals from every path.
 */
public final class FilteredSignalHandler<T extends DBusSignal> extends AbstractSignalHandlerBase<T> {

    private final Class<T> clazz;
    private final Consumer<T> consumer;

    private final DBusPath pathFilter;

    public FilteredSignalHandler(Class<T> clazz, DBusPath pathFilter, Consumer<T> consumer) {
        this.clazz = clazz;
        this.consumer = consumer;
        this.pathFilter = pathFilter;
    }

    @Override
    public Class<T> getImplementationClass() {
        return clazz;
    }

    @Override
    public void handle(T signal) {
        // Comparing with Objects.equals tolerates signals whose path is null.
        if (pathFilter != null && !Objects.equals(pathFilter.getPath(), signal.getPath())) {
            return;
        }
        consumer.accept(signal);
    }

    /**
     * Install dbus handler and wrap received message to JAVA-FX application thread.
     * <p>The checked <code>DBusException</code> is also thrown by DBusConnection.addSigHandler</p>
     *
     * @param dbusConn  connection to register the handler at
     * @param clazz     signal class to handle
     * @param dbusIface interface emitting the signal
     * @param consumer  consumer called on the JavaFX application thread
     * @return the installed handler
     * @throws DBusException if the handler cannot be registered
     */
    public static <X extends DBusSignal> FilteredSignalHandler<X> installFXHandler(DBusConnection dbusConn, Class<X> clazz, DBusInterface dbusIface,
                                                                                   Consumer<X> consumer) throws DBusException {
        // No path filter is used, so every signal of this class from the interface is forwarded,
        // each one posted to the FX thread through Platform.runLater.
        FilteredSignalHandler<X> handler = new FilteredSignalHandler<X>(clazz, null, signal -> Platform.runLater(() -> consumer.accept(signal)));
        dbusConn.addSigHandler(clazz, dbusIface, handler);
        return handler;
    }
}

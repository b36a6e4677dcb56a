package ch.schiller.services;

import static ch.schiller.services.FxToolkit.await;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.schiller.semaserver.standin.DataServer;
import ch.schiller.semaserver.util.ServerConnectionUtil;

import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The state flips to unavailable when the server stops and back when it starts again. */
class ObservableServerConnectionStateTest {

    private final DataServer server = new DataServer();
    private final ObservableServerConnectionState state = new ObservableServerConnectionState(Duration.ofMillis(50));

    @AfterEach
    void tearDown() {
        state.stopPolling();
        ServerConnectionUtil.clearServerConnections();
        server.stop();
    }

    @Test
    void followsServer() throws Exception {
        // Before startPolling, refresh throws IllegalStateException, which sets the order:
        // configure, start polling, then refresh.
        assertThrows(IllegalStateException.class, state::refresh, "refresh needs polling");
        ServerConnectionUtil.createOrUpdateConnection(ServerTestSupport.config(server.start(), null, null));
        state.startPolling();
        // Each await waits for the next poll to change the flag, so timing depends on the 50 ms
        // interval.
        await(() -> !unavailable());

        server.stop();
        await(this::unavailable);

        server.start();
        await(() -> !unavailable());
    }

    private boolean unavailable() {
        try {
            // The property is JavaFX state and is read on the FX thread; a failure of that call is
            // rethrown unchecked so the method fits the await lambdas.
            return FxToolkit.call(() -> state.serverUnavailableProperty().get());
        } catch (final Exception ex) {
            throw new IllegalStateException(ex);
        }
    }
}

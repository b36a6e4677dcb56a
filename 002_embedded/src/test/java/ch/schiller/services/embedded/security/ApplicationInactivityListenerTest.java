/*
 * Checks that ApplicationInactivityListener runs its action only once the idle period has passed
 * since the last event it handled, not since it was started.
 */
package ch.schiller.services.embedded.security;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.services.FxToolkit;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.event.Event;

import org.junit.jupiter.api.Test;

public class ApplicationInactivityListenerTest {

    @Test
    void actionRunsOnceTheIdlePeriodPassedSinceTheLastEvent() throws Exception {
        FxToolkit.start();
        final CompletableFuture<Long> ranAt = new CompletableFuture<>();
        final ApplicationInactivityListener listener =
                new ApplicationInactivityListener(() -> ranAt.complete(System.currentTimeMillis()));
        // The action is only expected to run with both settings switched on.
        listener.inactivityCheckActiveSettingProperty().set(true);
        listener.accessControlActiveSettingProperty().set(true);
        // A period of 2 goes with the 2000 ms lower bound asserted below.
        listener.inactivityPeriodProperty().set(2);
        listener.start();
        try {
            // without this event the action would run 0.5 to 1.5 s after it
            Thread.sleep(1500);
            final long eventAt = System.currentTimeMillis();
            listener.handle(new Event(Event.ANY));
            assertTrue(ranAt.get(10, TimeUnit.SECONDS) - eventAt >= 2000);
        } finally {
            // The listener is stopped in a finally block, so its timer does not outlive a failed
            // assertion.
            listener.stop();
        }
    }
}

/*
 * Checks that DelayedChangeListener turns a burst of changes into a single run of its action,
 * started a delay after the last change. The value is set on the FX thread through FxToolkit.run:
 * 1, then after 100 ms 2 and 3. The run must come at least 290 ms (300 less 10 ms slack) after the
 * second burst, and no second run may follow within 600 ms.
 */
package ch.schiller.services.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.services.FxToolkit;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.beans.property.SimpleIntegerProperty;

import org.junit.jupiter.api.Test;

class DelayedChangeListenerTest {

    @Test
    void runsOnceAfterTheDelayForABurstOfChanges() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        final CompletableFuture<Long> firstRun = new CompletableFuture<>();
        final SimpleIntegerProperty value = new SimpleIntegerProperty();
        value.addListener(new DelayedChangeListener<>(300, TimeUnit.MILLISECONDS, () -> {
            runs.incrementAndGet();
            firstRun.complete(System.nanoTime());
        }));

        FxToolkit.run(() -> value.set(1));
        Thread.sleep(100);
        // Taken before the second burst, so the measured gap is never longer than the real one. A
        // delay counted from the first change would run about 200 ms after this point and fail the
        // check.
        final long lastChange = System.nanoTime();
        FxToolkit.run(() -> {
            value.set(2);
            value.set(3);
        });
        final long ranAt = firstRun.get(10, TimeUnit.SECONDS);
        assertTrue(TimeUnit.NANOSECONDS.toMillis(ranAt - lastChange) >= 290, "ran before the delay after the last change");
        // a second run would come within one more delay
        Thread.sleep(600);
        assertEquals(1, runs.get());
    }
}

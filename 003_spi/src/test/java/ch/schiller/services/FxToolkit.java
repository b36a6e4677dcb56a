package ch.schiller.services;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javafx.application.Platform;

/**
 * Starts the JavaFX toolkit once per test JVM (headless through Monocle, see the surefire argLine), runs code on
 * the FX thread and waits for conditions, for tests of the modules.
 */
public final class FxToolkit {

    private static boolean started;

    private FxToolkit() {
    }

    /**
     * Synchronized with the flag so that Platform.startup runs once per JVM; a second call throws
     * IllegalStateException.
     */
    public static synchronized void start() {
        if (!started) {
            // Without this the toolkit would shut down when the last window closes, and later
            // tests could no longer run code on the FX thread.
            Platform.setImplicitExit(false);
            Platform.startup(() -> {
            });
            started = true;
        }
    }

    /** Runs the supplier on the FX thread and waits for its result. */
    public static <T> T call(final Supplier<T> supplier) throws Exception {
        start();
        final CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(supplier.get());
            } catch (final Throwable e) {
                result.completeExceptionally(e);
            }
        });
        // The supplier's failure arrives as an ExecutionException; a blocked FX thread gives a
        // TimeoutException after 30 seconds.
        return result.get(30, TimeUnit.SECONDS);
    }

    /** Runs the action on the FX thread and waits until it and everything queued before it ran. */
    public static void run(final Runnable action) throws Exception {
        call(() -> {
            action.run();
            return null;
        });
    }

    /** Waits up to 20 seconds until the condition holds. */
    public static void await(final Callable<Boolean> condition) throws Exception {
        await(Duration.ofSeconds(20), condition);
    }

    /** Waits until the condition holds and fails after the timeout. */
    public static void await(final Duration timeout, final Callable<Boolean> condition) throws Exception {
        final long end = System.nanoTime() + timeout.toNanos();
        // The condition is checked before any sleep, so one that already holds returns at once.
        while (!condition.call()) {
            if (System.nanoTime() >= end) {
                throw new AssertionError("condition not met within " + timeout);
            }
            Thread.sleep(20);
        }
    }

    /** Waits up to 20 seconds until the condition holds on the FX thread. */
    public static void awaitFx(final BooleanSupplier condition) throws Exception {
        // Each check is queued behind pending FX work, so it sees values set by earlier runLater
        // calls.
        await(() -> call(condition::getAsBoolean));
    }
}

package ch.schiller.services;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.application.Platform;

/**
 * Starts the JavaFX toolkit once per test JVM (headless through Monocle, see the surefire argLine) and
 * runs code on the FX thread for tests of the modules.
 */
public final class FxToolkit {

    private static boolean started;

    private FxToolkit() {
    }

    public static synchronized void start() {
        if (!started) {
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
        return result.get(30, TimeUnit.SECONDS);
    }

    /** Runs the action on the FX thread and waits until it and everything queued before it ran. */
    public static void run(final Runnable action) throws Exception {
        call(() -> {
            action.run();
            return null;
        });
    }
}

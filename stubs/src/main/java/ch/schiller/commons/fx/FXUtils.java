// Stand-in for the maker's commons library (ch.schiller.commons.fx.FXUtils): JavaFX thread helpers.
package ch.schiller.commons.fx;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;

public final class FXUtils {

    private FXUtils() {
    }

    /** Runs the action on the FX thread and waits until it has run. */
    public static void runAndWait(final Runnable action) throws InterruptedException, ExecutionException {
        if (Platform.isFxApplicationThread()) {
            action.run();
            return;
        }
        final CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                action.run();
                done.complete(null);
            } catch (final RuntimeException ex) {
                done.completeExceptionally(ex);
            }
        });
        done.get();
    }
}

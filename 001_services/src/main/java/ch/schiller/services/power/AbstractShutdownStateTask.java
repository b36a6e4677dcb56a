/*
 * Power-save state that shows a shutdown dialog and counts down 30 seconds, then shuts down
 * through IShutdown unless recover stops the countdown first. Subclasses build the dialog and can
 * show the remaining time from secondsToShutdownProperty. enter and recover queue their dialog and
 * timeline work onto the JavaFX thread but set the active flag at once on the caller's thread.
 */
package ch.schiller.services.power;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.services.IShutdown;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractShutdownStateTask implements IPowersaveStateTask {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractShutdownStateTask.class);

    private static final Duration SHUTDOWN_DELAY = Duration.seconds(30);

    private final Timeline countdown;
    private final IntegerProperty secondsToShutdown = new SimpleIntegerProperty();
    private boolean active;
    private Dialog<ButtonType> dlg;

    public AbstractShutdownStateTask() {
        // The timeline interpolates the integer property from 30 down to 0 over 30 seconds. For
        // example, it reads 15 about halfway through.
        KeyFrame start = new KeyFrame(Duration.ZERO, new KeyValue(secondsToShutdown, SHUTDOWN_DELAY.toSeconds()));
        KeyFrame end = new KeyFrame(SHUTDOWN_DELAY, new KeyValue(secondsToShutdown, 0));
        countdown = new Timeline(start, end);
        // onFinished fires only when the timeline reaches its end. Calling stop in recover
        // prevents the shutdown.
        countdown.setOnFinished(e -> shutdownAutomatically());
    }

    protected abstract Dialog<ButtonType> createShutdownDialog();

    protected IntegerProperty secondsToShutdownProperty() {
        return secondsToShutdown;
    }

    @Override
    public void enter() {
        LOG.debug("Enter shutdown state task");
        Platform.runLater(() -> {
            dlg = createShutdownDialog();
            dlg.show();
            // playFromStart restarts at 30 seconds, so entering again gives a full countdown even
            // after an earlier one was stopped.
            countdown.playFromStart();
        });
        // The flag flips before the queued dialog work runs, so isActive reports true while the
        // dialog may not be visible yet.
        active = true;
    }

    @Override
    public void recover() {
        LOG.debug("Recover from shutdown state task");
        Platform.runLater(() -> {
            // Stopping the timeline first ensures shutdownAutomatically cannot fire after the
            // dialog has been dismissed.
            countdown.stop();
            if (dlg != null) {
                // simulate a cancel button press
                dlg.setResult(ButtonType.CANCEL);
                // Clearing the reference makes a second recover skip the dialog that has already
                // been closed.
                dlg = null;
            }
        });
        active = false;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    private void shutdownAutomatically() {
        // the countdown has run out without being stopped, so the system is shut down
        LOG.info("Automatic shutdown because of powersave setting");
        ServiceLookup.lookup(IShutdown.class).shutdown(true);
    }

}

package ch.schiller.services.settings;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.util.Duration;

/**
 * A delayed change listener which waits for a specified delay before executing code.
 * <p>
 * This might be useful for buffering of user interaction. A typical example is the signalization of
 * changes while the user types into a search field.
 * Another application is when a scroll pane notifies its user about position changes and the user
 * wants to do time-consuming transactions. In that case it might be useful to delay that a little
 * bit so the execution will only performed once.
 * </p>
 *
 * @param <T> specifies the type of the new and old observable value.
 */
public final class DelayedChangeListener<T> implements ChangeListener<T> {

  /**
   * A single-cycle timeline that runs the handler once after the delay.
   */
  private final Timeline delayTimer;

  private final Runnable handler;

  /**
   * Constructor for a new instance of the {@code DelayedChangeListener} as specified by the
   * argument .
   * <p>Note: The supplied {@code delayUnit} is converted to milliseconds by use of the
   * {@link TimeUnit#convert(long, TimeUnit)} method.</p>
   *
   * @param delay    the length of the delay.
   * @param delayUnit the {@link TimeUnit} of the delay.
   * @param handler  the handler to be called after the delay.
   * @throws NullPointerException if {@code handler} is {@code null}.
   */
  public DelayedChangeListener(final long delay, final TimeUnit delayUnit,
      final Runnable handler) {
    this.handler = Objects.requireNonNull(handler, "handler");

    // The delay is converted to whole milliseconds, so sub-millisecond parts are dropped. For
    // example, 1500 microseconds becomes 1 ms.
    final long millis = TimeUnit.MILLISECONDS.convert(delay, delayUnit);

    //the handling call is delayed by the interval time.
    this.delayTimer = new Timeline(new KeyFrame(Duration.millis(millis),
        (event) -> {
          this.delayedChangeNotification(event);
        }));
    this.delayTimer.setCycleCount(1); // only one cycle
  }

  /**
   * Handler methode which will call the delegate handler.
   *
   * @param event the {@link ActionEvent} we got after a delay.
   */
  private void delayedChangeNotification(final ActionEvent event) {
    this.handler.run();
  }

  /**
   * Starts the timer which will expire after a delay.
   *
   * @param observable ignored.
   * @param oldValue   ignored.
   * @param newValue   ignored.
   */
  @Override
  public void changed(final ObservableValue<? extends T> observable, final T oldValue,
      final T newValue) {
    // Restarting on every change means the handler runs only once, after a quiet period of the
    // full delay. The timeline runs its handler on the JavaFX application thread.
    this.delayTimer.playFromStart();
  }

}

/*
 * Tracks the time since the last user event and runs a callback once that idle time reaches a
 * configured number of seconds. The listener is registered as an event handler, so each event it
 * receives resets the timestamp. start schedules a check every second on the shared TaskScheduler,
 * and stop cancels it. A check does nothing unless the inactivity-check and access-control
 * settings are on and suppression is off. When a check fires, the callback is posted to the JavaFX
 * application thread; the two nested Runnables supply lock and logout callbacks.
 */
package ch.schiller.services.embedded.security;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.security.simple.ISecuritySubject;
import ch.schiller.services.TaskScheduler;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.event.Event;
import javafx.event.EventHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ApplicationInactivityListener implements EventHandler<Event> {

  private static final Logger LOG = LoggerFactory.getLogger(ApplicationInactivityListener.class);

  private final BooleanProperty inactivityCheckActiveSetting = new SimpleBooleanProperty();
  private final BooleanProperty supressCheck = new SimpleBooleanProperty();
  private final BooleanProperty accessControlActiveSetting = new SimpleBooleanProperty();
  private final IntegerProperty inactivityPeriod = new SimpleIntegerProperty();
  private final Runnable onInactiveRunnable;
  /**
   * Volatile because it is written in handle and read from the scheduled timer callback.
   */
  private volatile long lastUserInteraction;
  /**
   * Null while stopped; start and stop are synchronized so they never race on this field.
   */
  private ScheduledFuture inactivityChecker;


  public ApplicationInactivityListener(Runnable onInactiveRunnable) {
    this.onInactiveRunnable = onInactiveRunnable;
  }

  public synchronized void start() {
    if (inactivityChecker != null) {
      // A second start without stop is rejected rather than scheduling a second timer.
      throw new IllegalStateException("InactivityListener is already running");
    }
    // Resetting the timestamp here keeps a stale value from firing the callback on the first tick.
    lastUserInteraction = System.currentTimeMillis();
    inactivityChecker =
        TaskScheduler.getInstance().scheduleAtFixedRate(this::timerCallback, 1, 1, TimeUnit.SECONDS);
  }

  public synchronized void stop() {
    if (inactivityChecker == null) {
      return;
    }
    // The argument true also interrupts a check that is currently running.
    inactivityChecker.cancel(true);
    inactivityChecker = null;
  }

  public BooleanProperty inactivityCheckActiveSettingProperty() {
    return inactivityCheckActiveSetting;
  }

  public IntegerProperty inactivityPeriodProperty() {
    return inactivityPeriod;
  }

  public BooleanProperty supressCheckProperty() {
    return supressCheck;
  }

  public BooleanProperty accessControlActiveSettingProperty() {
    return accessControlActiveSetting;
  }

  @Override
  public void handle(Event event) {
    lastUserInteraction = System.currentTimeMillis();
  }

  private void timerCallback() {
    try {
      if (!inactivityCheckActiveSetting.get()) {
        return;
      }
      if (supressCheck.get()) {
        return;
      }
      if (!accessControlActiveSetting.get()) {
        return;
      }

      // Integer division truncates: 59 999 ms idle gives 59 s, so with a period of 60 the callback
      // waits for the next tick. Nothing resets the timestamp after firing, so the callback is
      // posted again every second until an event arrives.
      long inactiveInSeconds = (System.currentTimeMillis() - lastUserInteraction) / 1000;
      if (inactiveInSeconds < inactivityPeriod.get()) {
        return;
      }

      Platform.runLater(() -> onInactiveRunnable.run());
    } catch (Exception e) {
      LOG.error("Error on lock timer", e);
    }
  }

  public static final class LockInactivity implements Runnable {

    @Override
    public void run() {
      ISecuritySubject user = ServiceLookup.lookup(ISecuritySubject.class);
      // Only an authenticated, not yet locked subject is locked, so repeated firings while idle do
      // not lock it twice.
      if (user.isAuthenticated() && !user.isLocked()) {
        user.lock();
      }
    }

  }

  public static final class LogoutInactivity implements Runnable {

    @Override
    public void run() {
      ISecuritySubject user = ServiceLookup.lookup(ISecuritySubject.class);
      // Repeated firings after logout do nothing, because the subject is no longer authenticated.
      if (user.isAuthenticated()) {
        user.logout();
      }
    }

  }


}

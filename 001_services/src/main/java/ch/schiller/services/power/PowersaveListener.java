/*
 * Watches input on every window and battery plug-state changes, and on a one-second timer enters
 * the short and long inactivity state tasks once their configured idle periods have passed. Any
 * counted input or plug change stamps the interaction time and recovers whichever tasks are
 * active. Event filters are kept in step with the global window list. The battery service sits in
 * a property, so its listener moves whenever the registered service changes. The last-interaction
 * time is volatile because both the input handlers and the timer callback write it.
 */
package ch.schiller.services.power;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.services.TaskScheduler;
import ch.schiller.services.spi.battery.EBatteryState;
import ch.schiller.services.spi.battery.IBatteryStateService;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.collections.ListChangeListener;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

/**
 * Listens to user interaction events. Returns the current UI to normal once any
 * user interaction has been detected. Furthermore enters a powersave mode if
 * there was no user interaction for a period of time.
 *
 */
public final class PowersaveListener {

    /**
     * Mouse enter and exit events never reset the idle timer. Moves, clicks and other input still
     * do.
     */
    private static final List<EventType<MouseEvent>> IGNORE_EVENTS = Arrays.asList(
            MouseEvent.MOUSE_ENTERED,
            MouseEvent.MOUSE_ENTERED_TARGET,
            MouseEvent.MOUSE_EXITED,
            MouseEvent.MOUSE_EXITED_TARGET);

    /**
     * Epoch milliseconds of the last counted interaction. It stays zero until start sets it.
     */
    private volatile long lastUserInteraction;

    private final IPowersaveStateTask shortInactivityTask;
    private final IPowersaveStateTask longInactivityTask;
    /**
     * Holding the service in a property lets one change listener detach from the old service and
     * attach to the new one.
     */
    private final ObjectProperty<IBatteryStateService> batteryStateService = new SimpleObjectProperty<>();

    /**
     * Both handlers are kept as fields because each evaluation of a method reference creates a new
     * object. Removing a filter or listener needs the same instance that was added.
     */
    private final EventHandler<InputEvent> userInteractionListener = this::notifyUserInteraction;
    private final ChangeListener<EBatteryState> batteryStateListener = this::notifyBatteryStateChanged;

    public PowersaveListener(IPowersaveStateTask shortInactivityTask, IPowersaveStateTask longInactivityTask) {
        this.shortInactivityTask = Objects.requireNonNull(shortInactivityTask);
        this.longInactivityTask = Objects.requireNonNull(longInactivityTask);
        this.batteryStateService.addListener((o, oldVal, newVal) -> batteryStateServiceChanged(oldVal, newVal));
        // Each lookup change re-reads the battery service, and null means none is registered.
        // Setting the same service again does not fire the change listener, so no duplicate
        // battery listener is added.
        ServiceLookup.addAndNotifyLookupListener(IBatteryStateService.class, e -> batteryStateService.set(ServiceLookup.lookupOptional(IBatteryStateService.class).orElse(null)));
    }

    /**
     * Intended to be called once: each call adds another window-list listener, another set of
     * filters and another timer.
     */
    public void start() {
        for (Window stage : Window.getWindows()) {
            stage.addEventFilter(InputEvent.ANY, userInteractionListener);
        }
        // keep the event filter in sync with the stages being added and removed
        Window.getWindows().addListener((ListChangeListener<? super Window>) this::stagesChanged);
        // Stamping the time here makes idle time count from start. Left at zero, the first tick
        // would see decades of inactivity and enter both states at once.
        lastUserInteraction = System.currentTimeMillis();
        // The first tick comes after one second and then one per second, so a state is entered up
        // to about a second after its period elapses.
        TaskScheduler.getInstance().scheduleAtFixedRate(() -> timerCallback(), 1, 1, TimeUnit.SECONDS);
    }

    private void batteryStateServiceChanged(IBatteryStateService oldService, IBatteryStateService newService) {
        if (oldService != null) {
            // The listener is detached from the old service before being attached to the new one,
            // so it never listens to both.
            oldService.batteryStateProperty().removeListener(batteryStateListener);
        }
        if (newService != null) {
            newService.batteryStateProperty().addListener(batteryStateListener);
        }
    }

    private void notifyBatteryStateChanged(Observable observable, EBatteryState oldState, EBatteryState newState) {
        // Only a change in plugged-in status counts as interaction; plugging in or unplugging a
        // charger wakes both states. Other battery state changes leave the idle timer running.
        if (oldState.isPluggedIn() != newState.isPluggedIn()) {
            resetLastInteraction();
        }
    }

    private void stagesChanged(ListChangeListener.Change<? extends Window> changes) {
        // remove all stale listeners and connect them to the new stages
        while (changes.next()) {
            if (changes.wasRemoved()) {
                changes.getRemoved().forEach(stage -> stage.removeEventFilter(InputEvent.ANY, userInteractionListener));
            }
            if (changes.wasAdded()) {
                changes.getAddedSubList().forEach(stage -> stage.addEventFilter(InputEvent.ANY, userInteractionListener));
            }
        }
    }

    private void notifyUserInteraction(InputEvent inputEvent) {
        if (IGNORE_EVENTS.contains(inputEvent.getEventType())) {
            // ignore mouse entered & exited events
            return;
        }
        resetLastInteraction();
    }

    private void resetLastInteraction() {
        lastUserInteraction = System.currentTimeMillis();
        // The long state is recovered before the short one, the reverse of the order in which the
        // timer enters them.
        if (longInactivityTask.isActive()) {
            longInactivityTask.recover();
        }
        if (shortInactivityTask.isActive()) {
            shortInactivityTask.recover();
        }
    }

    private void timerCallback() {
        if (isPowerManagementDisabled()) {
            // do nothing, just update the last user interaction time until power management is enabled again
            lastUserInteraction = System.currentTimeMillis();
        } else {
            // Example: with a 60-second short period and the last interaction 75 seconds ago,
            // inactivity is 75 seconds, which is at least 60, so the short task is entered.
            Duration inactivity = Duration.ofMillis(System.currentTimeMillis() - lastUserInteraction);
            if (shortInactivityPeriodExpired(inactivity)) {
                shortInactivityTask.enter();
            }
            // Both checks run on every tick. When inactivity exceeds both periods, for instance
            // after the config changes, both states can be entered on the same tick.
            if (longInactivityPeriodExpired(inactivity)) {
                longInactivityTask.enter();
            }
        }
    }

    private boolean isPowerManagementDisabled() {
        // With no config registered this yields true. Power-save then counts as disabled, so no
        // state is entered and the timestamp keeps moving forward.
        return ServiceLookup.lookupOptional(IPowersaveConfig.class)
                .map(IPowersaveConfig::disabledProperty)
                .map(ObservableBooleanValue::get)
                .orElse(Boolean.TRUE);
    }

    private boolean shortInactivityPeriodExpired(Duration inactivity) {
        // The config is looked up again and its disabled flag rechecked, since it may have changed
        // after the check in timerCallback.
        return ServiceLookup.lookupOptional(IPowersaveConfig.class)
                .map(powersave -> !powersave.disabledProperty().get()
                && !powersave.getShortPowersavePeriod().isZero()
                && inactivity.compareTo(powersave.getShortPowersavePeriod()) >= 0
                && !shortInactivityTask.isActive())
                .orElse(Boolean.FALSE);
    }

    private boolean longInactivityPeriodExpired(Duration inactivity) {
        return ServiceLookup.lookupOptional(IPowersaveConfig.class)
                .map(powersave -> !powersave.disabledProperty().get()
                && !powersave.getLongPowersavePeriod().isZero()
                && inactivity.compareTo(powersave.getLongPowersavePeriod()) >= 0
                && !longInactivityTask.isActive())
                .orElse(Boolean.FALSE);
    }
}

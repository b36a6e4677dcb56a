/*
 * Exercises the power-save flow: after inactivity, PowersaveListener enters a short stage and then
 * a long one, and input fired at a shown test window leaves them. The services it looks up
 * (settings, shutdown, battery state and the powersave config) go through register, so cleanUp can
 * remove each one. The first test uses real stage tasks: a backlight task that writes a temporary
 * brightness file and a shutdown task whose dialog shows the countdown. The second uses no-op
 * tasks to watch which stage is active. Events reach the window on the FX thread through input.
 */
package ch.schiller.services.power;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.services.FxToolkit;
import ch.schiller.services.IShutdown;
import ch.schiller.services.settings.AbstractSettingsProvider;
import ch.schiller.services.settings.IntegerSettingsProperty;
import ch.schiller.services.settings.PropertyFileSettings;
import ch.schiller.services.spi.battery.EBatteryState;
import ch.schiller.services.spi.battery.IBatteryStateService;
import ch.schiller.settings.model.ESettingLevel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PowersaveTest {

    /**
     * Empty; serves only as the owner class for the two settings keys below.
     */
    static final class PowersaveSettings extends AbstractSettingsProvider {
    }

    /** The application's shutdown dialog shows the seconds left. */
    static final class ShutdownTask extends AbstractShutdownStateTask {
        /**
         * Written on the FX thread when the dialog is created and read from the test thread, hence
         * volatile.
         */
        volatile Dialog<ButtonType> dialog;

        @Override
        protected Dialog<ButtonType> createShutdownDialog() {
            dialog = new Dialog<>();
            // Bound, so the text follows the seconds left without further updates.
            dialog.contentTextProperty().bind(secondsToShutdownProperty().asString());
            return dialog;
        }
    }

    /**
     * Instance fields, so each test gets new settings properties; cleanUp destroys them.
     */
    private final IntegerSettingsProperty shortPeriod =
            AbstractSettingsProvider.intSetting(ESettingLevel.DEVICE, PowersaveSettings.class, "shortPowersave", false, 1, 0, 3600);
    private final IntegerSettingsProperty longPeriod =
            AbstractSettingsProvider.intSetting(ESettingLevel.DEVICE, PowersaveSettings.class, "longPowersave", false, 2, 0, 3600);
    /**
     * Static events, reused by both tests; a key press counts as input, and the pointer crossing
     * is expected not to.
     */
    private static final KeyEvent KEY =
            new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.A, false, false, false, false);
    private static final MouseEvent POINTER_ENTERED = new MouseEvent(MouseEvent.MOUSE_ENTERED, 1, 1, 1, 1,
            MouseButton.NONE, 0, false, false, false, false, false, false, false, false, false, false, null);

    private final List<Object> registered = new ArrayList<>();
    private Stage window;

    @TempDir
    Path dir;

    @BeforeAll
    static void startFx() {
        FxToolkit.start();
    }

    @BeforeEach
    void settingsAndWindow() throws Exception {
        // Each test gets its own settings file in the temporary folder.
        register(new PropertyFileSettings(dir.resolve("settings.properties")));
        // The stage is created and shown on the FX thread and returned to the test, which fires
        // events at it.
        window = FxToolkit.call(() -> {
            final Stage stage = new Stage();
            stage.setScene(new Scene(new Pane(), 100, 100));
            stage.show();
            return stage;
        });
    }

    /** Without a config no listener enters a stage again; input recovers what any listener entered. */
    @AfterEach
    void cleanUp() throws Exception {
        registered.forEach(ServiceLookup::remove);
        input(KEY);
        FxToolkit.run(window::hide);
        shortPeriod.destroy();
        longPeriod.destroy();
    }

    /** Inactivity dims the backlight, then counts down to the shutdown; input returns to normal. */
    @Test
    void inactivityEntersTheStagesAndInputRecovers() throws Exception {
        // Starts at 255; with the task built from 10 and 90, the file reads "10" once dimmed and
        // "90" after input.
        final Path brightness = Files.writeString(dir.resolve("brightness"), "255");
        final List<Boolean> shutdowns = new CopyOnWriteArrayList<>();
        // Records the force flag of each shutdown; the test expects exactly one call, with true.
        register(new IShutdown() {
            @Override
            public void shutdown(final boolean force) {
                shutdowns.add(force);
            }

            @Override
            public void restart(final boolean force) {
            }
        });
        final ShutdownTask shutdownTask = new ShutdownTask();
        final PowersaveListener listener =
                new PowersaveListener(new BacklightBrightnessStateTask(brightness, 10, 90), shutdownTask);
        register(new SimplePowersaveImpl(shortPeriod, longPeriod));
        FxToolkit.run(listener::start);

        FxToolkit.await(() -> Files.readString(brightness).equals("10"));
        // The dialog is read inside FxToolkit.call because its showing state belongs to the FX
        // thread.
        FxToolkit.await(() -> FxToolkit.call(() -> shutdownTask.dialog != null && shutdownTask.dialog.isShowing()));
        final Dialog<ButtonType> firstDialog = shutdownTask.dialog;
        input(KEY);
        // Checked right after input returns, without waiting: leaving the stages restores
        // brightness and closes the first dialog at once.
        assertEquals("90", Files.readString(brightness));
        assertFalse(FxToolkit.call(firstDialog::isShowing));

        // left alone again, the countdown runs out; the stopped first countdown never shuts down
        FxToolkit.await(Duration.ofSeconds(60), () -> !shutdowns.isEmpty());
        // Lets pending FX work finish, so that a late shutdown from the stopped first countdown
        // would show up as a second entry.
        FxToolkit.run(() -> {
        });
        assertEquals(List.of(true), shutdowns);
    }

    /** A zero period switches its stage off; pointer crossings, battery changes and a disabled config do not count. */
    @Test
    void zeroPeriodIgnoredEventsBatteryPlugAndDisabledConfig() throws Exception {
        // Short period 0 leaves only the long stage active.
        shortPeriod.set(0);
        longPeriod.set(1);
        final ObjectProperty<EBatteryState> batteryState = new SimpleObjectProperty<>(EBatteryState.Full);
        // Only the battery state property is backed; the other properties return null.
        register(new IBatteryStateService() {
            @Override
            public ReadOnlyIntegerProperty capacityProperty() {
                return null;
            }

            @Override
            public ReadOnlyObjectProperty<EBatteryState> batteryStateProperty() {
                return batteryState;
            }

            @Override
            public ReadOnlyBooleanProperty printingAllowedProperty() {
                return null;
            }

            @Override
            public ReadOnlyBooleanProperty batteryEmptyProperty() {
                return null;
            }
        });
        final SimplePowersaveImpl config = new SimplePowersaveImpl(shortPeriod, longPeriod);
        register(config);
        final NoopPowersaveStateTask shortTask = new NoopPowersaveStateTask();
        final NoopPowersaveStateTask longTask = new NoopPowersaveStateTask();
        final PowersaveListener listener = new PowersaveListener(shortTask, longTask);
        FxToolkit.run(listener::start);

        // The long task becomes active while the short one never does.
        FxToolkit.await(longTask::isActive);
        assertFalse(shortTask.isActive());
        // A pointer crossing and a switch to Low leave the long task active; switching to Charging
        // makes it leave.
        input(POINTER_ENTERED);
        FxToolkit.run(() -> batteryState.set(EBatteryState.Low));
        assertTrue(longTask.isActive());
        FxToolkit.run(() -> batteryState.set(EBatteryState.Charging));
        assertFalse(longTask.isActive());

        // While disabled, the 2.5 s sleep gives the long stage time to come back; it must stay off
        // until enable.
        config.disable();
        Thread.sleep(2500);
        assertFalse(longTask.isActive());
        config.enable();
        FxToolkit.await(longTask::isActive);
    }

    /**
     * Tracks every registration, so cleanUp can remove them all from the shared lookup.
     */
    private void register(final Object instance) {
        registered.add(instance);
        ServiceLookup.add(instance);
    }

    private void input(final Event event) throws Exception {
        // Fires on the FX thread; the call returns after the event has been dispatched.
        FxToolkit.run(() -> Event.fireEvent(window, event));
    }
}

/*
 * Checks the simulated battery state service against its capacity slider window, then checks the
 * return values of the simulated charger. The state service opens a window titled "Battery
 * Capacity" whose scene root is a Slider. The test polls the JavaFX window list until that window
 * shows up, moves the slider on the FX thread and reads capacity, printing-allowed and
 * battery-empty back on the FX thread as well.
 */
package ch.schiller.services.battery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.services.FxToolkit;
import ch.schiller.services.spi.battery.EBatteryState;
import ch.schiller.services.spi.battery.IBatteryChargerService;
import ch.schiller.services.spi.battery.IBatteryStateService;

import java.time.Duration;
import java.util.List;

import javafx.scene.control.Slider;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DummyBatteryTest {

    /**
     * The JavaFX toolkit has to be running once for the class before windows can be looked up or
     * sliders moved on its thread.
     */
    @BeforeAll
    static void startFx() {
        FxToolkit.start();
    }

    /** The simulated battery stays on mains and follows the capacity set on its slider dialog. */
    @Test
    void capacityFollowsTheSliderDialog() throws Exception {
        // The assertions below check thresholds at 15 and 10, the same numbers passed here.
        final IBatteryStateService battery = new DummyBatteryStateService(15, 10, true);
        // The deadline uses System.nanoTime, which is monotonic, so changes to the wall clock
        // cannot shorten or stretch the 20 seconds.
        final long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        Stage dialog;
        // The window may appear only some time after construction, so the lookup is retried every
        // 20 ms; capacityDialog returns null until it exists.
        while ((dialog = FxToolkit.call(DummyBatteryTest::capacityDialog)) == null) {
            assertTrue(System.nanoTime() < end, "no capacity dialog");
            Thread.sleep(20);
        }
        // The cast relies on the slider being the scene root; any other root fails here with a
        // ClassCastException.
        final Slider slider = (Slider) dialog.getScene().getRoot();
        // Before the slider is touched, the simulation reports 65, printing allowed and not empty.
        assertEquals(List.of(65, true, false), state(battery));

        // printing needs more than 15 %, empty is below 10 %; the slider's fraction is cut off
        FxToolkit.run(() -> slider.setValue(15.9));
        // 15.9 is truncated to 15, which is not above 15, so printing is refused; 15 is not below
        // 10, so the battery is not empty.
        assertEquals(List.of(15, false, false), state(battery));
        FxToolkit.run(() -> slider.setValue(9.5));
        // 9.5 is truncated to 9, which is below 10, so the battery counts as empty.
        assertEquals(List.of(9, false, true), state(battery));
        assertEquals(EBatteryState.Mains, battery.batteryStateProperty().get());
        // The window is hidden because capacityDialog finds windows by title, and a window left
        // open would be found again by later lookups.
        FxToolkit.run(dialog::hide);

        final IBatteryChargerService charger = new DummyBatteryChargerService();
        // With && a false from an earlier call skips the later ones, so all three must return true
        // for the assertion to pass.
        assertTrue(charger.setChargingCurrent(500) && charger.enableCharge(true) && charger.reset());
    }

    /**
     * Reads all three values in one FX call, so they form one consistent snapshot in the same
     * order as the expected lists.
     */
    private static List<Object> state(final IBatteryStateService battery) throws Exception {
        return FxToolkit.call(() -> List.of(battery.capacityProperty().get(), battery.printingAllowedProperty().get(),
                battery.batteryEmptyProperty().get()));
    }

    /**
     * Returns null when no open Stage has that title; the instanceof check guards the cast of each
     * window.
     */
    private static Stage capacityDialog() {
        return (Stage) Window.getWindows().stream()
                .filter(window -> window instanceof Stage && "Battery Capacity".equals(((Stage) window).getTitle()))
                .findFirst().orElse(null);
    }
}

/*
 * Simulates a battery for running without real battery hardware. A capacity value drives two flags
 * through property bindings: one allows printing above a threshold and one marks the battery empty
 * below another. Anyone holding the exposed read-only properties sees the flags update whenever
 * capacity changes. Optionally, a small window with a slider opens on the JavaFX thread so
 * capacity can be changed by hand, and the flags follow it.
 */
package ch.schiller.services.battery;

import ch.schiller.services.spi.battery.EBatteryState;
import ch.schiller.services.spi.battery.IBatteryStateService;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Orientation;
import javafx.scene.Scene;
import javafx.scene.control.Slider;
import javafx.stage.Stage;

public final class DummyBatteryStateService implements IBatteryStateService {

    /**
     * Starting capacity in percent; with the default thresholds, 65 means printing is allowed and
     * the battery is not empty.
     */
    private final IntegerProperty capacity = new SimpleIntegerProperty(65);
    /*
     * battery state
     */
    private final ObjectProperty<EBatteryState> batteryState =
            new SimpleObjectProperty<>(EBatteryState.Mains);
    /*
     * printing enabled, the battery's capacity is sufficient
     */
    private final BooleanProperty printingAllowed = new SimpleBooleanProperty(true);
    /*
     * capacity lower than emptyThreshold
     */
    private final BooleanProperty batteryEmpty = new SimpleBooleanProperty(false);

    public DummyBatteryStateService() {
        // Defaults: printing stops at a capacity of 15 or lower, the battery counts as empty below
        // 10, and no control window opens.
        this(15, 10, false);
    }

    /**
     * Define thresholds and enable/disable control dialog.
     *
     * @param printingThreshold printingAllowed = capacity > printingThreshold
     * @param emptyThreshold    batteryEmpty = capacity < emptyThreshold
     * @param showControlDialog show a dialog to control the battery capacity
     */
    public DummyBatteryStateService(int printingThreshold, int emptyThreshold, boolean showControlDialog) {
        // The comparison is strict: with emptyThreshold 10, a capacity of 10 is not empty but 9
        // is.
        batteryEmpty.bind(capacity.lessThan(emptyThreshold));

        // Also strict: with printingThreshold 15, a capacity of 15 blocks printing and 16 allows
        // it; between the thresholds, e.g. at 12, printing is blocked while the battery is not yet
        // empty.
        printingAllowed.bind(capacity.greaterThan(printingThreshold));

        if (showControlDialog) {
            // Deferred to the JavaFX application thread, where a Stage has to be created; the
            // constructor itself may be called from another thread.
            Platform.runLater(this::showControlStage);
        }
    }

    private void showControlStage() {
        Stage stage = new Stage();
        stage.setTitle("Battery Capacity");
        // The slider starts at the current capacity, so the binding below does not make the value
        // jump when the window opens.
        Slider capacitySlider = new Slider(0, 100, capacity.get());
        // The slider's double value is narrowed to int, so 42.7 becomes 42; once bound, capacity
        // can only change through the slider.
        capacity.bind(capacitySlider.valueProperty());
        capacitySlider.setShowTickMarks(true);
        capacitySlider.setShowTickLabels(true);
        capacitySlider.setOrientation(Orientation.HORIZONTAL);
        stage.setScene(new Scene(capacitySlider, 400, 80));
        stage.show();
    }

    /*
     * Interface Implementation
     */

    @Override
    public ReadOnlyObjectProperty<EBatteryState> batteryStateProperty() {
        return batteryState;
    }

    @Override
    public ReadOnlyBooleanProperty printingAllowedProperty() {
        return printingAllowed;
    }

    @Override
    public ReadOnlyBooleanProperty batteryEmptyProperty() {
        return batteryEmpty;
    }

    @Override
    public ReadOnlyIntegerProperty capacityProperty() {
        return capacity;
    }

}

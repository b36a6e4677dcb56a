/*
 * Simulates a battery for debugging. A small JavaFX window with a state choice box and a 0 to 100
 * slider drives two properties, and readBatteryInfo copies their current values into a new
 * SmartBatteryInfo. The window is built later on the JavaFX thread, so both properties stay
 * unbound and keep their defaults, 0 and null, until that runnable has run.
 */
package ch.schiller.services.embedded.smartbattery;

import ch.schiller.fx.components.combobox.EnumChoiceBox;

import java.io.Closeable;
import java.io.IOException;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Orientation;
import javafx.scene.Scene;
import javafx.scene.control.Slider;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

/**
 * A simulated battery info reader used for debugging purpose only.
 */
public class DebugBatteryInfoReader implements Closeable {

    @SuppressWarnings("unused")
    private enum EBatteryState {
        Charging, Discharging, Full
    }

    private final IntegerProperty batteryLevel = new SimpleIntegerProperty();
    private final ObjectProperty<EBatteryState> batteryState = new SimpleObjectProperty<>();

    /**
     * Platform.runLater needs a running JavaFX toolkit. The Stage and its controls must be created
     * on the JavaFX thread, not on the caller's thread.
     */
    public DebugBatteryInfoReader() {
        // Schedule initialization of the UI stage in the JavaFX thread
        Platform.runLater(() -> {
            final Stage batteryStage = new Stage();
            batteryStage.setTitle("Fake Battery");
            batteryStage.setScene(this.initializeUI());
            batteryStage.show();
        });
    }

    /**
     * Returns a snapshot of the current battery state.
     *
     * @return Value object containing the current state
     */
    public SmartBatteryInfo readBatteryInfo() throws IOException {
        // Only capacity and status are filled; every other field keeps its default of zero, false
        // or null.
        final SmartBatteryInfo info = new SmartBatteryInfo();
        info.setCapacity(this.batteryLevel.get());
        info.setStatus(this.batteryState.get().name());

        return info;
    }

    @Override
    public void close() {
        // nothing to do
    }

    @SuppressWarnings("unchecked")
    private Scene initializeUI() {
        final HBox pane = new HBox(10.0);
        pane.setPrefWidth(500.0);

        // Construct UI
        final EnumChoiceBox<EBatteryState> batteryStateSelector = new EnumChoiceBox<>(EBatteryState.class, true, null,
                null);
        // Discharging is selected before binding, so the state property has a value as soon as the
        // window exists.
        batteryStateSelector.getSelectionModel().select(EBatteryState.Discharging);

        // The level ranges from 0 to 100 and starts at 80.
        final Slider batterySlider = new Slider(0, 100, 80);
        batterySlider.setShowTickLabels(true);
        batterySlider.setShowTickMarks(true);
        batterySlider.setMajorTickUnit(10.0);
        batterySlider.setMinorTickCount(1);
        batterySlider.setOrientation(Orientation.VERTICAL);
        batterySlider.setPrefHeight(200);

        // The slider value is a double, and the int binding truncates it; for example, 80.7
        // becomes 80.
        this.batteryLevel.bind(batterySlider.valueProperty());
        this.batteryState.bind(batteryStateSelector.valueProperty());

        pane.getChildren().addAll(batteryStateSelector, batterySlider);
        return new Scene(pane);
    }

}

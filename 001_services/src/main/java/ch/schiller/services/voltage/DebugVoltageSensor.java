/*
 * Simulates a voltage sensor with one vertical slider per registered channel in a separate JavaFX
 * window. startSensor schedules the periodic update, then builds a regulator for each channel on
 * the JavaFX thread. Each tick copies every slider value into its channel's measurement, again on
 * the JavaFX thread. The window is built and fed even when it is not shown, so the simulated
 * values still flow. stopSensor cancels the updates, then clears the regulators and closes the
 * window.
 */
package ch.schiller.services.voltage;

import ch.schiller.services.spi.voltage.EVoltageChannel;
import ch.schiller.services.spi.voltage.IVoltageSensor;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Implementation of {@link IVoltageSensor} that simulates voltage readings for debug purposes with a separate window.
 * In this implementation one can set the measured raw values for all channels of the voltage sensor individually.
 * The raw values are updated with the internal refresh interval.
 */
public class DebugVoltageSensor extends AbstractVoltageSensor implements IVoltageSensor {

    /**
     * Filled on the JavaFX thread in initializeVoltageUI and read by the scheduler in
     * updateSensorValues, hence a copy-on-write list.
     */
    private final List<VoltageRegulator> regulators = new CopyOnWriteArrayList<>();

    /**
     * Only read and written inside Platform.runLater blocks, so all access stays on the JavaFX
     * thread.
     */
    private Stage voltageSensorStage;
    private final boolean showSensorWindow;

    public DebugVoltageSensor(int resolution, Duration refreshInterval, boolean showSensorWindow) {
        super(resolution, refreshInterval);
        this.showSensorWindow = showSensorWindow;
    }

    @Override
    protected void updateSensorValues() {
        // Runs on the scheduler thread. Until the UI is built the list is empty and a tick changes
        // nothing.
        regulators.forEach(VoltageRegulator::updateRawValue);
    }

    @Override
    public void startSensor() {
        super.startSensor();
        // The stage must be created on the JavaFX thread, so this runs later than startSensor
        // returns, after the update task is already scheduled.
        Platform.runLater(() -> {
            voltageSensorStage = new Stage();
            voltageSensorStage.setTitle("System Voltages");
            voltageSensorStage.setScene(initializeVoltageUI());

            if (showSensorWindow) {
                voltageSensorStage.show();
            }
        });
    }

    private Scene initializeVoltageUI() {
        final HBox pane = new HBox(10);
        // Sorting puts the channels in enum declaration order, because getAvailableChannels
        // returns an unordered set.
        for (EVoltageChannel channel : getAvailableChannels().stream().sorted().collect(Collectors.toList())) {
            final VoltageRegulator regulator = new VoltageRegulator(channel, getMeasurement(channel), getResolution());
            regulators.add(regulator);
            pane.getChildren().add(regulator);
        }

        return new Scene(pane);
    }

    @Override
    public void stopSensor() {
        super.stopSensor();
        Platform.runLater(() -> {
            // Skipped when the UI was never built.
            if (voltageSensorStage != null) {
                regulators.clear();
                voltageSensorStage.close();
                voltageSensorStage = null;
            }
        });

    }

    private static final class VoltageRegulator extends VBox {

        private final Slider rawValueSlider;
        private final VoltageMeasurement measurement;

        public VoltageRegulator(EVoltageChannel channel, VoltageMeasurement measurement, int resolution) {
            this.measurement = measurement;
            measurement.setCurrentRawValue(0x0fa0); // Init with value 4000

            setFillWidth(true);
            setAlignment(Pos.CENTER);

            getChildren().add(new Label(channel.name()));

            // The slider spans 0 to 2^resolution, e.g. 0 to 4096 at resolution 12, with labelled
            // major ticks every 1024 and 16 minor ticks between them. It starts at the raw value
            // just set.
            rawValueSlider = new Slider(0, Math.pow(2, resolution), measurement.rawValueProperty().get());
            rawValueSlider.setShowTickLabels(true);
            rawValueSlider.setShowTickMarks(true);
            rawValueSlider.setMajorTickUnit(0x0400);
            rawValueSlider.setMinorTickCount(0x0010);
            rawValueSlider.setOrientation(Orientation.VERTICAL);
            rawValueSlider.setPrefHeight(200);

            VBox.setVgrow(rawValueSlider, Priority.ALWAYS);
            getChildren().add(rawValueSlider);

            final Label rawValueLabel = new Label();
            // The labels are bound to the measurement properties, so they follow every value set
            // by a tick.
            rawValueLabel.textProperty().bind(Bindings.format("Raw: %d", measurement.rawValueProperty()));
            getChildren().add(rawValueLabel);

            final Label voltageValueLabel = new Label();
            voltageValueLabel.textProperty().bind(Bindings.format("Voltage: %.2f", measurement.valueProperty()));
            getChildren().add(voltageValueLabel);

        }

        void updateRawValue() {
            // Reads the slider and sets the measurement on the JavaFX thread; intValue truncates
            // the slider's double value.
            Platform.runLater(() -> measurement.setCurrentRawValue(rawValueSlider.valueProperty().intValue()));
        }
    }
}

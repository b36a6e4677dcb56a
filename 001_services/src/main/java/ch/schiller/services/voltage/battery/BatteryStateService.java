/*
 * Derives a battery state, a printing-allowed flag, a capacity percentage and a delayed empty flag
 * from sensor voltages. A change to the power-supply or filtered accumulator voltage schedules
 * updateStates on the JavaFX thread. updateStates picks Charging, one of the accumulator levels,
 * or Unknown, then recomputes capacity. A listener on batteryState records the accumulator voltage
 * at each state change, and updateStates compares the current reading against it to choose the
 * falling or rising threshold set, which gives hysteresis. The inner detector watches the
 * externally written batteryVoltage and the state, and raises batteryEmpty only after the voltage
 * stays low for the configured delay.
 */
package ch.schiller.services.voltage.battery;

import ch.schiller.services.spi.battery.EBatteryState;
import ch.schiller.services.spi.battery.IBatteryStateService;
import ch.schiller.services.spi.voltage.EVoltageChannel;
import ch.schiller.services.spi.voltage.IVoltageSensor;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Type to calculate the {@link IBatteryStateService} based on the given arguments.
 *
 */
public final class BatteryStateService implements IBatteryStateService {
	private static final Logger LOG = LoggerFactory.getLogger(BatteryStateService.class);

	/** The voltage threshold value which the PowerSupply voltage channel exceeds  */
	private static final float POWER_SUPPLY_VOLTAGE = 13;

	private final ObjectProperty<EBatteryState> batteryState = new SimpleObjectProperty<>(EBatteryState.Unknown);
	private final DoubleProperty batteryVoltage = new SimpleDoubleProperty();
	private final BooleanProperty printingAllowed = new SimpleBooleanProperty();
	private final BooleanProperty batteryEmpty = new SimpleBooleanProperty();
	private final IntegerProperty capacity = new SimpleIntegerProperty();

	/** Voltage threshold for EBatteryState.Full */
	private final double fullThreshold;
	/** Voltage threshold for EBatteryState.High */
	private final double highThreshold;
	/** Voltage threshold for EBatteryState.Low */
	private final double lowThreshold;

	/** battery state transition hysteresis in volts */
	private final double hysteresis;

	/**
	 * Either may be null when the sensor has no such channel; every use below checks for null.
	 */
	private final ReadOnlyDoubleProperty powerSupplyVoltage;
	private final ReadOnlyDoubleProperty accumulatorFilteredVoltage;
	private final UndervoltageDetector undervoltageDetector;

	/** voltage value on last battery state change */
	private double valueOnLastChange;

	/**
	 * Creates a new BatteryStateService instance.
	 *
	 */
	public BatteryStateService(final IVoltageSensor voltageSensor, final double fullThreshold, final double highThreshold, final double lowThreshold,
							   final double hysteresis, final double voltageThreshold, final Duration undervoltageDelay) {
		this.powerSupplyVoltage = voltageSensor.voltageProperty(EVoltageChannel.PowerSupply);
		this.accumulatorFilteredVoltage = voltageSensor.filteredVoltageProperty(EVoltageChannel.U_AKKU);
		if (this.powerSupplyVoltage != null) {
			// The one-argument lambda is an InvalidationListener, which fires again only after the
			// value has been read, and updateStates does read it. runLater moves the work onto the
			// JavaFX application thread.
			this.powerSupplyVoltage.addListener(e -> Platform.runLater(this::updateStates));
		}
		if (this.accumulatorFilteredVoltage != null) {
			this.accumulatorFilteredVoltage.addListener(e -> Platform.runLater(this::updateStates));
		}
		this.fullThreshold = fullThreshold;
		this.highThreshold = highThreshold;
		this.lowThreshold = lowThreshold;
		this.hysteresis = hysteresis;
		this.undervoltageDetector = new UndervoltageDetector(voltageThreshold, undervoltageDelay);
		// Printing is allowed in every state except Unknown and Empty, Charging included.
		this.printingAllowed.bind(this.batteryState.isEqualTo(EBatteryState.Unknown)
				.or(this.batteryState.isEqualTo(EBatteryState.Empty))
				.not());

		// Any reading is at most this value, so the first evaluation takes the falling path with
		// unshifted thresholds.
		this.valueOnLastChange = Integer.MAX_VALUE;
		// Runs only when the state actually changes; setting the same value again leaves
		// valueOnLastChange untouched.
		this.batteryState.addListener((observable, oldValue, newValue) -> {
			if (this.accumulatorFilteredVoltage != null) {
				this.valueOnLastChange = this.accumulatorFilteredVoltage.get();
			}
			LOG.info("Battery state changed from {} to {} (U_AKKU value: {}, PowerSupply value: {})",
					oldValue, newValue, this.valueOnLastChange,
					this.powerSupplyVoltage != null ? this.powerSupplyVoltage.get() : null);
		});

		// Called directly, so the initial state is set on the constructing thread. The detector
		// already exists at this point, so its state listener sees this first change.
		updateStates();
	}

	/**
	 * Derives the battery state from the power supply and accumulator voltages.
	 */
	private void updateStates() {
		if (this.powerSupplyVoltage != null && this.powerSupplyVoltage.get() >= POWER_SUPPLY_VOLTAGE) {
			// Power supply connected: battery is charging
			this.batteryState.set(EBatteryState.Charging);
		} else if ((this.accumulatorFilteredVoltage != null)) {
			// Printer is disconnected from AC power-supply: check Accumulator status
			if (this.accumulatorFilteredVoltage.get() <= this.valueOnLastChange) {
				// Falling or unchanged voltage uses the plain thresholds, while rising voltage
				// must clear threshold plus hysteresis. Example with low 6, high 7, full 8 and
				// hysteresis 0.2: a fall to 6.9 gives Low and stores 6.9. A later rise to 7.1
				// stays Low, and only a reading above 7.2 gives High.
				transitionDown(this.accumulatorFilteredVoltage.get());
			} else {
				transitionUp(this.accumulatorFilteredVoltage.get());
			}
		} else {
			this.batteryState.set(EBatteryState.Unknown);
		}

		// Recomputed on every pass, Charging included.
		this.capacity.set(this.calculateCapacityLinear());
	}

	/**
	 * Each comparison is strict, so a reading of exactly lowThreshold counts as Low, not Empty.
	 */
	private void transitionDown(final double accumulatorVoltage) {
		if (accumulatorVoltage < this.lowThreshold) {
			this.batteryState.set(EBatteryState.Empty);
		} else if (accumulatorVoltage < this.highThreshold) {
			this.batteryState.set(EBatteryState.Low);
		} else if (accumulatorVoltage < this.fullThreshold) {
			this.batteryState.set(EBatteryState.High);
		} else {
			this.batteryState.set(EBatteryState.Full);
		}
	}

	/**
	 * Each boundary is raised by hysteresis, so a voltage between a threshold and that threshold
	 * plus hysteresis falls to the lower state.
	 */
	private void transitionUp(final double accumulatorVoltage) {
		if (accumulatorVoltage > (this.fullThreshold + this.hysteresis)) {
			this.batteryState.set(EBatteryState.Full);
		} else if (accumulatorVoltage > (this.highThreshold + this.hysteresis)) {
			this.batteryState.set(EBatteryState.High);
		} else if (accumulatorVoltage > (this.lowThreshold + this.hysteresis)) {
			this.batteryState.set(EBatteryState.Low);
		} else {
			this.batteryState.set(EBatteryState.Empty);
		}
	}

	private int calculateCapacityLinear() {
		if (this.accumulatorFilteredVoltage == null) {
			return 0;
		}
		double voltage = this.accumulatorFilteredVoltage.get();
		voltage = Math.max(0.0, voltage - this.lowThreshold);
		// Maps lowThreshold to 0 and fullThreshold to 100, clamped only at the bottom. With low 6
		// and full 8, a reading of 7.5 gives 1.5 / 2 * 100 = 75, a reading of 5 gives 0, and 8.4
		// gives 120.
		return (int) Math.round(100 * voltage / (this.fullThreshold - this.lowThreshold));
	}

	public ReadOnlyBooleanProperty printingAllowedProperty() {
		return this.printingAllowed;
	}

	@Override
	public ReadOnlyObjectProperty<EBatteryState> batteryStateProperty() {
		return this.batteryState;
	}

	public ReadOnlyBooleanProperty batteryEmptyProperty() {
		return this.batteryEmpty;
	}

	/**
	 * Writable so another component can supply the voltage; this class only reads it, in the
	 * undervoltage check.
	 */
	public DoubleProperty batteryVoltageProperty() {
		return this.batteryVoltage;
	}

	public ReadOnlyIntegerProperty capacityProperty() {
		return this.capacity;
	}

	/**
	 * Turns a sustained low batteryVoltage into batteryEmpty, debounced by a one-shot timeline.
	 */
	private class UndervoltageDetector {
		@SuppressWarnings("FieldCanBeLocal")
		private final Timeline undervoltageDelay;

		private final double voltageThreshold;

		public UndervoltageDetector(final double voltageThreshold, final Duration delay) {
			this.voltageThreshold = voltageThreshold;
			this.undervoltageDelay = new Timeline(new KeyFrame(delay, e -> undervoltageTimeoutReached()));
			// Listeners
			BatteryStateService.this.batteryState.addListener((InvalidationListener) e -> checkVoltage());
			BatteryStateService.this.batteryVoltage.addListener((InvalidationListener) e -> checkVoltage());
		}

		private void checkVoltage() {
			if ((BatteryStateService.this.batteryState.get() != EBatteryState.Charging) && 
				(BatteryStateService.this.batteryVoltage.get() < this.voltageThreshold)) {
				// Delay Empty notification
				if (this.undervoltageDelay.statusProperty().get() != Animation.Status.RUNNING) {
					this.undervoltageDelay.playFromStart();
				}
			} else {
				// Cancel Empty notification
				if (this.undervoltageDelay.statusProperty().get() != Animation.Status.STOPPED) {
					this.undervoltageDelay.stop();
				}
				// Clearing happens at once, with no delay, when charging starts or the voltage
				// reaches the threshold.
				if (BatteryStateService.this.batteryEmpty.get()) {
					LOG.info("Battery low cancelled");

					BatteryStateService.this.batteryEmpty.set(false);
				}
			}
		}

		private void undervoltageTimeoutReached() {
			LOG.info("Battery low detected");

			// Set only here, after the full delay, and cleared in checkVoltage.
			BatteryStateService.this.batteryEmpty.set(true);
		}
	}
}

/*
 * Polls one or more battery readers and an optional charger reader on a fixed schedule. It turns
 * the readings into observable battery state: mains presence, average capacity, a state level, and
 * whether printing is allowed or the battery is empty. start schedules updateBatteryState on the
 * TaskScheduler, and each run writes the plain properties. The public accessors return the
 * wrappers made by PropertyUtils.toFxThreadProperty rather than the writable properties. stop
 * cancels the schedule and closes all readers, and updateTask is never reset, so a later start
 * call schedules nothing.
 */
package ch.schiller.services.embedded.smartbattery;

import ch.schiller.commons.fx.PropertyUtils;
import ch.schiller.commons.io.IOUtils;
import ch.schiller.services.TaskScheduler;
import ch.schiller.services.spi.battery.EBatteryState;
import ch.schiller.services.spi.battery.IBatteryStateService;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartBatteryStateService implements IBatteryStateService {
    private static final Logger LOG = LoggerFactory.getLogger(SmartBatteryStateService.class);

    // Charging states
    private static final String STATE_CHARGING = "charging";

    /**
     * Before the first update, the values are: not empty, printing allowed, state Unknown, no
     * mains, capacity 0.
     */
    private final BooleanProperty batteryEmpty = new SimpleBooleanProperty(false);
    private final BooleanProperty printingAllowed = new SimpleBooleanProperty(true);
    private final ObjectProperty<EBatteryState> batteryState = new SimpleObjectProperty<>(EBatteryState.Unknown);
    private final BooleanProperty mainsPresent = new SimpleBooleanProperty(false);
    private final IntegerProperty capacity = new SimpleIntegerProperty();

    private final ReadOnlyBooleanProperty fxBatteryEmpty = PropertyUtils.toFxThreadProperty
            (this.batteryEmpty);
    private final ReadOnlyBooleanProperty fxPrintingAllowed = PropertyUtils
            .toFxThreadProperty(this.printingAllowed);
    private final ReadOnlyObjectProperty<EBatteryState> fxBatteryState = PropertyUtils
            .toFxThreadProperty(this.batteryState);
    private final ReadOnlyBooleanProperty fxMainsPresent = PropertyUtils.toFxThreadProperty
            (this.mainsPresent);
    private final ReadOnlyIntegerProperty fxCapacity = PropertyUtils.toFxThreadProperty
            (this.capacity);

    private final Duration refreshInterval;
    private final List<BatteryInfoReader> batteryInfoReaders;
    private final ChargerInfoReader chargerInfoReader;
    private final SmartBatteryThresholds thresholds;
    private ScheduledFuture<?> updateTask;

    /**
     * An empty reader list is rejected because calculateCapacity divides by its size. The list is
     * copied, so later changes to the caller's list have no effect. With a null charger reader,
     * mains is always reported absent and charging is judged from battery status alone.
     */
    public SmartBatteryStateService(final Duration refreshInterval, final List<BatteryInfoReader> batteryInfoReaders, @Nullable final ChargerInfoReader chargerInfoReader, final SmartBatteryThresholds thresholds) {
        if (batteryInfoReaders.isEmpty()) {
            throw new IllegalArgumentException("Battery info reader list cannot be empty");
        }

        this.refreshInterval = Objects.requireNonNull(refreshInterval);
        this.batteryInfoReaders = new ArrayList<>(batteryInfoReaders);
        this.chargerInfoReader = chargerInfoReader;
        this.thresholds = Objects.requireNonNull(thresholds);
    }


    public void start() {
        if (this.updateTask == null) {
            // The first run happens at once, with a delay of 0, and then every refreshInterval;
            // calling start again while scheduled does nothing.
            this.updateTask = TaskScheduler.getInstance().scheduleAtFixedRate(this::updateBatteryState, 0, this.refreshInterval.toMillis(), TimeUnit.MILLISECONDS);
        }
    }

    public void stop() {
        if (this.updateTask != null) {
            // cancel(false) does not interrupt an update that is already running.
            this.updateTask.cancel(false);
        }

        // cleanup resources
        this.batteryInfoReaders.forEach(IOUtils::closeQuietly);
        IOUtils.closeQuietly(this.chargerInfoReader);
    }

    @Override
    public ReadOnlyBooleanProperty batteryEmptyProperty() {
        return this.fxBatteryEmpty;
    }

    @Override
    public ReadOnlyBooleanProperty printingAllowedProperty() {
        return this.fxPrintingAllowed;
    }

    @Override
    public ReadOnlyObjectProperty<EBatteryState> batteryStateProperty() {
        return this.fxBatteryState;
    }

    public ReadOnlyBooleanProperty mainsPresentProperty() {
        return this.fxMainsPresent;
    }

    @Override
    public ReadOnlyIntegerProperty capacityProperty() {
        return this.fxCapacity;
    }

    private void updateBatteryState() {
        try {
            this.mainsPresent.set(this.isRunningOnMains());
            // Capacity is stored before the branch below, so the threshold checks use this run's
            // value.
            this.capacity.set(this.calculateCapacity());

            // Charging takes precedence over mains. For example, mains present with a charging
            // status gives Charging, while mains present without one gives Mains.
            if (this.isCharging()) {
                this.batteryState.set(EBatteryState.Charging);
                this.printingAllowed.set(true);
                this.batteryEmpty.set(false);
            } else if (this.mainsPresent.get()) {
                this.batteryState.set(EBatteryState.Mains);
                this.printingAllowed.set(true);
                this.batteryEmpty.set(false);
            } else {
                // running on battery without charging, derive the state from the thresholds
                this.batteryState.set(this.thresholds.getStateForCapacity(this.capacity.get()));
                this.printingAllowed.set(this.thresholds.isPrintingAllowed(this.capacity.get()));
                this.batteryEmpty.set(this.thresholds.isBatteryEmpty(this.capacity.get()));
            }
        } catch (final Exception e) {
            // On any failure only the state becomes Unknown. Mains, capacity, printing and empty
            // keep whatever was last set, which can include values written earlier in this same
            // run.
            LOG.error("Error reading battery info", e);
            this.batteryState.set(EBatteryState.Unknown);
        }
    }

    /**
     * This is an integer mean over all readers, and a reader that gives no value counts as 0. For
     * example, 81 and 40 give 121 / 2 = 60, and 81 with one missing value gives 40.
     */
    private int calculateCapacity() throws IOException {
        int capacitySum = 0;
        for (final BatteryInfoReader reader : this.batteryInfoReaders) {
            capacitySum += reader.readCapacity().orElse(0);
        }

        return capacitySum / this.batteryInfoReaders.size();
    }

    /**
     * A charger status, when present, decides alone, and battery statuses are then ignored even if
     * one says charging. Only when there is no charger, or it gives no status, is each battery
     * checked in list order, and the first one that is charging returns true.
     */
    private boolean isCharging() throws IOException {
        // check all possible sources for charging information
        Optional<String> status = Optional.empty();
        if (this.chargerInfoReader != null) {
            status = this.chargerInfoReader.readStatus();
        }
        if (!status.isPresent()) {
            for (final BatteryInfoReader reader : this.batteryInfoReaders) {
                if (this.isChargeState(reader.readStatus().orElse(""))) {
                    return true;
                }
            }
        }

        return this.isChargeState(status.orElse(""));
    }

    /**
     * The comparison ignores case, so Charging matches and Discharging does not. The empty string
     * used for a missing status never matches.
     */
    private boolean isChargeState(final String state) {
        return Objects.equals(STATE_CHARGING, state.toLowerCase());
    }

    private boolean isRunningOnMains() throws IOException {
        // Without a charger reader, mains is always absent, so the state comes from the thresholds
        // unless some status reports charging.
        if (this.chargerInfoReader != null) {
            return this.chargerInfoReader.isMainsPresent();
        } else {
            return false;
        }
    }
}

package ch.schiller.services.embedded.smartbattery;

import ch.schiller.services.spi.battery.EBatteryState;

/**
 * Contains the thresholds for the smart battery reader.
 */
public final class SmartBatteryThresholds {

    // Battery thresholds
    /**
     * The default capacity level above which the FULL state applies
     */
    public static final int DEFAULT_FULL_MIN_LEVEL = 76;
    /**
     * The default capacity level above which the HIGH state applies
     */
    public static final int DEFAULT_HIGH_MIN_LEVEL = 51;
    /**
     * The default capacity level above which the MEDIUM state applies
     */
    public static final int DEFAULT_MEDIUM_MIN_LEVEL = 26;
    /**
     * The default capacity level above which the LOW state applies
     */
    public static final int DEFAULT_LOW_MIN_LEVEL = 15;


    /**
     * The default battery capacity level at which printing is not allowed anymore
     */
    public static final int DEFAULT_PRINTING_DENY_LEVEL = 20;
    /**
     * The default battery capacity level at which a warning about the empty battery should be displayed.
     */
    public static final int DEFAULT_EMPTY_WARN_LEVEL = 10;

    private final int fullLevel;
    private final int highLevel;
    private final int mediumLevel;
    private final int lowLevel;
    private final int printDenyLevel;
    private final int emptyWarnLevel;

    /**
     * Levels are not checked; getStateForCapacity assumes full > high > medium > low for the
     * states to be ordered.
     */
    public SmartBatteryThresholds(int fullLevel, int highLevel, int mediumLevel, int lowLevel, int printDenyLevel, int emptyWarnLevel) {
        this.fullLevel = fullLevel;
        this.highLevel = highLevel;
        this.mediumLevel = mediumLevel;
        this.lowLevel = lowLevel;
        this.printDenyLevel = printDenyLevel;
        this.emptyWarnLevel = emptyWarnLevel;
    }

    /**
     * Creates a new thresholds with default values for all properties.
     *
     * @return a new thresholds instance with default values
     */
    public static SmartBatteryThresholds createDefault() {
        return new SmartBatteryThresholds(DEFAULT_FULL_MIN_LEVEL, DEFAULT_HIGH_MIN_LEVEL, DEFAULT_MEDIUM_MIN_LEVEL, DEFAULT_LOW_MIN_LEVEL, DEFAULT_PRINTING_DENY_LEVEL, DEFAULT_EMPTY_WARN_LEVEL);
    }

    public boolean isPrintingAllowed(final int capacity) {
        // Strictly above the limit: with the default of 20, capacity 21 prints and 20 does not.
        return capacity > this.printDenyLevel;
    }

    public boolean isBatteryEmpty(final int capacity) {
        // Inclusive: with the default of 10, capacity 10 is already empty.
        return capacity <= this.emptyWarnLevel;
    }

    /**
     * Returns the matching battery level for a particular capacity.
     *
     * @param capacity the measured battery capacity
     * @return the matching battery state
     */
    public EBatteryState getStateForCapacity(final int capacity) {
        // Every comparison is strict, so a capacity equal to a level falls to the lower state;
        // with defaults 76 is High and 77 is Full, and 15 or less is Empty.
        if (capacity > this.fullLevel) {
            return EBatteryState.Full;
        } else if (capacity > this.highLevel) {
            return EBatteryState.High;
        } else if (capacity > this.mediumLevel) {
            return EBatteryState.Medium;
        } else if (capacity > this.lowLevel) {
            return EBatteryState.Low;
        } else {
            return EBatteryState.Empty;
        }
    }
}

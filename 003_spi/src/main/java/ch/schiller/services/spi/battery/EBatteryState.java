package ch.schiller.services.spi.battery;

/**
 * Battery states.
 */
public enum EBatteryState {
    /**
     * Only Mains and Charging report mains connected; Full through Unknown, including Unknown,
     * report not plugged in.
     */
    Mains(true),
    Charging(true),
    Full(false),
    High(false),
    Medium(false),
    Low(false),
    Empty(false),
    Unknown(false);

    private final boolean pluggedIn;

    private EBatteryState(final boolean pluggedIn) {
        this.pluggedIn = pluggedIn;
    }

    /**
     * Return {@code true}, if in this state mains is connected.
     *
     * @return {@code true}, if mains is connected
     */
    public boolean isPluggedIn() {
        return this.pluggedIn;
    }
}

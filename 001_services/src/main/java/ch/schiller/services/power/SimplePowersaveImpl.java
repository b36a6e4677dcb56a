/*
 * Power-save config whose two periods come from integer settings properties, read afresh on each
 * call and taken as seconds. Its disabled flag lives in a plain property, so disable and enable do
 * not touch the settings.
 */
package ch.schiller.services.power;

import ch.schiller.services.settings.IntegerSettingsProperty;

import java.time.Duration;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public final class SimplePowersaveImpl implements IPowersaveConfig {

    private final BooleanProperty disabledProperty = new SimpleBooleanProperty();
    private final IntegerSettingsProperty shortPowersaveSetting;
    private final IntegerSettingsProperty longPowersaveSetting;

    public SimplePowersaveImpl(IntegerSettingsProperty shortPowersaveSetting, IntegerSettingsProperty longPowersaveSetting) {
        this.shortPowersaveSetting = shortPowersaveSetting;
        this.longPowersaveSetting = longPowersaveSetting;
    }

    @Override
    public Duration getShortPowersavePeriod() {
        // The setting is read at call time, so a changed value takes effect on PowersaveListener's
        // next tick. For example, 600 gives ten minutes, and 0 means that level is never entered.
        return Duration.ofSeconds(shortPowersaveSetting.get());
    }

    @Override
    public Duration getLongPowersavePeriod() {
        return Duration.ofSeconds(longPowersaveSetting.get());
    }

    @Override
    public void disable() {
        // Only the in-memory flag is set, and both period settings keep their values while
        // power-save is disabled.
        disabledProperty.set(true);
    }

    @Override
    public void enable() {
        disabledProperty.set(false);
    }

    @Override
    public ReadOnlyBooleanProperty disabledProperty() {
        return disabledProperty;
    }
}

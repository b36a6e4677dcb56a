/*
 * Holds one snapshot of a battery's readings: the read location, presence, technology and serial
 * number, status and health strings, and integer measurements of capacity, cycle count,
 * temperature, charge, energy, current and voltage, plus charge and remaining durations. Getters
 * are public. Every setter except setBatteryInfoPath is package-private, so only code in this
 * package fills a snapshot. The copy constructor lets a holder take a separate snapshot of all
 * twenty fields before the original is changed again.
 */
package ch.schiller.services.embedded.smartbattery;

import java.nio.file.Path;
import java.time.Duration;

/**
 * Snapshot of the state of a battery during one measurement.
 */
public final class SmartBatteryInfo {

    /**
     * This is the location the values were read from, and the only field that code outside this
     * package can set.
     */
    private Path batteryInfoPath;
    private boolean present;
    private String technology;
    private String serialNumber;
    /**
     * DebugBatteryInfoReader stores an enum constant name here, such as Discharging; callers that
     * compare it should not assume a fixed letter case.
     */
    private String status;
    /**
     * DebugBatteryInfoReader fills this from a slider that ranges from 0 to 100, truncated to an
     * int.
     */
    private int capacity;
    private int cycleCount;
    private String health;
    private int temperature;


    /**
     * Integer readings default to 0 until they are set, so a stored 0 cannot be told apart from a
     * value that was never filled in.
     */
    private int charge;
    private int chargeMax;
    private int chargeMaxDesign;
    private int energyMaxDesign;
    private int energyMax;
    private int energy;
    private int current;
    private int voltageMaxDesign;
    private int voltage;
    /**
     * Both Duration fields stay null until set, so a reader must check for null before calling any
     * method on them.
     */
    private Duration chargeDuration;
    private Duration remainingDuration;

    public SmartBatteryInfo() {
    }

    /**
     * Copies each of the twenty fields one by one. The Path and Duration references are shared
     * rather than duplicated; both types are immutable, so later setter calls on either snapshot
     * do not reach the other.
     */
    public SmartBatteryInfo(final SmartBatteryInfo copy) {
        this.batteryInfoPath = copy.batteryInfoPath;
        this.present = copy.present;
        this.technology = copy.technology;
        this.serialNumber = copy.serialNumber;
        this.status = copy.status;
        this.capacity = copy.capacity;
        this.cycleCount = copy.cycleCount;
        this.health = copy.health;
        this.temperature = copy.temperature;
        this.charge = copy.charge;
        this.chargeMax = copy.chargeMax;
        this.chargeMaxDesign = copy.chargeMaxDesign;
        this.energyMaxDesign = copy.energyMaxDesign;
        this.energyMax = copy.energyMax;
        this.energy = copy.energy;
        this.current = copy.current;
        this.voltageMaxDesign = copy.voltageMaxDesign;
        this.voltage = copy.voltage;
        this.chargeDuration = copy.chargeDuration;
        this.remainingDuration = copy.remainingDuration;
    }

    public Path getBatteryInfoPath() {
        return this.batteryInfoPath;
    }

    public void setBatteryInfoPath(final Path batteryInfoPath) {
        this.batteryInfoPath = batteryInfoPath;
    }
    
    /**
     * No range is enforced on current or temperature; each getter returns exactly what the package
     * code stored.
     */
    public int getCurrent() {
        return this.current;
    }

    public int getTemperature() {
        return this.temperature;
    }

    // Generated Getters

    public boolean isPresent() {
        return this.present;
    }

    public String getTechnology() {
        return this.technology;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public String getStatus() {
        return this.status;
    }

    public int getCapacity() {
        return this.capacity;
    }

    public int getCycleCount() {
        return this.cycleCount;
    }

    public String getHealth() {
        return this.health;
    }

    public int getCharge() {
        return this.charge;
    }

    public int getChargeMax() {
        return this.chargeMax;
    }

    public int getChargeMaxDesign() {
        return this.chargeMaxDesign;
    }

    public int getEnergyMaxDesign() {
        return this.energyMaxDesign;
    }

    public int getEnergyMax() {
        return this.energyMax;
    }

    public int getEnergy() {
        return this.energy;
    }

    public int getVoltageMaxDesign() {
        return this.voltageMaxDesign;
    }

    public int getVoltage() {
        return this.voltage;
    }

    public Duration getChargeDuration() {
        return this.chargeDuration;
    }

    public Duration getRemainingDuration() {
        return this.remainingDuration;
    }

    /**
     * Each setter stores its argument unchecked; no range or consistency check, such as charge
     * against chargeMax, is made here.
     */
    void setCurrent(final int current) {
        this.current = current;
    }

    void setTemperature(final int temperature) {
        this.temperature = temperature;
    }

    void setPresent(final boolean present) {
        this.present = present;
    }

    void setTechnology(final String technology) {
        this.technology = technology;
    }

    void setSerialNumber(final String serialNumber) {
        this.serialNumber = serialNumber;
    }

    void setStatus(final String status) {
        this.status = status;
    }

    void setCapacity(final int capacity) {
        this.capacity = capacity;
    }

    void setCycleCount(final int cycleCount) {
        this.cycleCount = cycleCount;
    }

    void setHealth(final String health) {
        this.health = health;
    }

    void setCharge(final int charge) {
        this.charge = charge;
    }

    void setChargeMax(final int chargeMax) {
        this.chargeMax = chargeMax;
    }

    void setChargeMaxDesign(final int chargeMaxDesign) {
        this.chargeMaxDesign = chargeMaxDesign;
    }

    void setEnergyMaxDesign(final int energyMaxDesign) {
        this.energyMaxDesign = energyMaxDesign;
    }

    void setEnergyMax(final int energyMax) {
        this.energyMax = energyMax;
    }

    void setEnergy(final int energy) {
        this.energy = energy;
    }

    void setVoltageMaxDesign(final int voltageMaxDesign) {
        this.voltageMaxDesign = voltageMaxDesign;
    }

    void setVoltage(final int voltage) {
        this.voltage = voltage;
    }

    void setChargeDuration(final Duration chargeDuration) {
        this.chargeDuration = chargeDuration;
    }

    void setRemainingDuration(final Duration remainingDuration) {
        this.remainingDuration = remainingDuration;
    }

    /**
     * Lists every field by name in declaration order, for logging. Null references, such as an
     * unset path or duration, print as null.
     */
    @Override
    public String toString() {
        return "SmartBatteryInfo{" +
                "batteryInfoPath=" + this.batteryInfoPath +
                ", present=" + this.present +
                ", technology=" + this.technology +
                ", serialNumber=" + this.serialNumber +
                ", status=" + this.status +
                ", capacity=" + this.capacity +
                ", cycleCount=" + this.cycleCount +
                ", health=" + this.health +
                ", temperature=" + this.temperature +
                ", charge=" + this.charge +
                ", chargeMax=" + this.chargeMax +
                ", chargeMaxDesign=" + this.chargeMaxDesign +
                ", energyMaxDesign=" + this.energyMaxDesign +
                ", energyMax=" + this.energyMax +
                ", energy=" + this.energy +
                ", current=" + this.current +
                ", voltageMaxDesign=" + this.voltageMaxDesign +
                ", voltage=" + this.voltage +
                ", chargeDuration=" + this.chargeDuration +
                ", remainingDuration=" + this.remainingDuration +
                '}';
    }
}

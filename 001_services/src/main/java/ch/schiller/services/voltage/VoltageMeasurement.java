package ch.schiller.services.voltage;

import ch.schiller.ecg.dataprocessor.filter.algo.AlgorithmMinMaxMorph;

import java.util.Objects;
import java.util.function.Function;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;

/**
 * Internal class to store current raw and voltage value of an ADC channel.
 */
final class VoltageMeasurement {

    /**
     * Number of samples in the min/max morphological filter window applied to the converted
     * voltage.
     */
    private static final int MIN_MAX_FILTER_WINDOW_SIZE = 5;

    private final int adcChannelIdx;

    private final IntegerProperty rawValueProperty = new SimpleIntegerProperty();
    private final DoubleProperty valueProperty = new SimpleDoubleProperty();
    private final DoubleProperty filteredValueProperty = new SimpleDoubleProperty();

    private final Function<Integer, Double> rawToVoltageConverterFormula;

    /**
     * Filter state is kept per measurement, so each channel filters its own history. It is not
     * thread-safe, so setCurrentRawValue must be called from one thread at a time.
     */
    private final AlgorithmMinMaxMorph filterAlgorithm = new AlgorithmMinMaxMorph();
    private final AlgorithmMinMaxMorph.FilterState filterState = new AlgorithmMinMaxMorph.FilterState(MIN_MAX_FILTER_WINDOW_SIZE);

    public VoltageMeasurement(int adcChannelIdx, Function<Integer, Double> rawToVoltageConverterFormula) {
        this.adcChannelIdx = adcChannelIdx;
        this.rawToVoltageConverterFormula = Objects.requireNonNull(rawToVoltageConverterFormula);
    }

    /**
     * The order matters. The voltage is derived from the new raw value, and the filter is fed that
     * voltage, so the filtered output lags the window.
     */
    void setCurrentRawValue(int rawValue) {
        rawValueProperty.set(rawValue);
        valueProperty.set(rawToVoltageConverterFormula.apply(rawValue));
        filteredValueProperty.set(filterAlgorithm.processOnline(valueProperty.get(), filterState));
    }

    public int getAdcChannelIdx() {
        return adcChannelIdx;
    }

    public ReadOnlyIntegerProperty rawValueProperty() {
        return rawValueProperty;
    }

    public ReadOnlyDoubleProperty valueProperty() {
        return valueProperty;
    }

    public ReadOnlyDoubleProperty filteredValueProperty() {
        return filteredValueProperty;
    }

    /**
     * Default voltage measurement formula:
     * <p>
     * U_measured = RawValue * 2.5V / ADCResolution * (R_VOR + R_GND) / R_GND
     * <p>
     * Resistors R_VOR and R_GND form a voltage divider, hence represented as the fraction in the formula.
     * The voltage value is first measured within the reference voltage range of 0-2.5 V.
     * <p>
     */
    static final class DefaultFormula implements Function<Integer, Double> {
        private final int resistanceVor;
        private final int resistanceGnd;

        private final int resolution;

        public DefaultFormula(int resistanceVor, int resistanceGnd, int resolution) {
            this.resistanceVor = resistanceVor;
            this.resistanceGnd = resistanceGnd;
            this.resolution = resolution;
        }

        @Override
        public Double apply(Integer rawValue) {
            // Example: resolution 12, raw 4000, R_VOR 30 and R_GND 10 gives 4000 * 2.5 / 4096 ≈
            // 2.441 V, then times 40 / 10 ≈ 9.77 V. R_GND must not be zero.
            return rawValue * 2.5 / Math.pow(2, resolution) * (resistanceVor + resistanceGnd) / resistanceGnd;
        }
    }
}

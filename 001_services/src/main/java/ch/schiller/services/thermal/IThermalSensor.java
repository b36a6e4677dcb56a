/*
 * Describes a named sensor whose temperature is exposed as an observable double.
 */
package ch.schiller.services.thermal;

import javafx.beans.property.ReadOnlyDoubleProperty;

public interface IThermalSensor {

    public String getName();
    
    public ReadOnlyDoubleProperty temperatureProperty();
    
}

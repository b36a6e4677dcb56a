/*
 * Feeds registered voltage channels from an ADC device. Each scheduled tick reads one sample set
 * from the device and gives every channel the value at its ADC channel index.
 */
package ch.schiller.services.voltage;

import ch.schiller.ecg.dataprocessor.spi.device.IADCDevice;
import ch.schiller.ecg.utils.IntegerList;

import java.io.IOException;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link IVoltageSensor} reading voltage values from the connected ADC hardware.
 */
public final class ADCDeviceVoltageSensor extends AbstractVoltageSensor {
    private static final Logger LOG = LoggerFactory.getLogger(ADCDeviceVoltageSensor.class);

    private final IADCDevice device;


    public ADCDeviceVoltageSensor(IADCDevice device, Duration refreshInterval) {
        // The device's resolution drives the raw-to-voltage formula of every channel registered
        // afterwards.
        super(device.getResolution(), refreshInterval);
        this.device = device;
    }

    @Override
    protected void updateSensorValues() {
        try {
            final IntegerList readValues = device.readValues();
            for (VoltageMeasurement measurement : getMeasurements()) {
                final int rawValue = readValues.get(measurement.getAdcChannelIdx());
                measurement.setCurrentRawValue(rawValue);
            }
        } catch (IOException ex) {
            // On a read failure the error is logged and all channels keep their previous values
            // until the next tick.
            LOG.error("Error while updating voltage values", ex);
        }
    }

}

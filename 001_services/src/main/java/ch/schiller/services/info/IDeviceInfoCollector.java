package ch.schiller.services.info;

/**
 * Interface for the component that is capable to collect and return all device information in a {@link DeviceInfoDTO}.
 */
@FunctionalInterface
public interface IDeviceInfoCollector {

    /**
     * Returns all collected device information.
     *
     * @return The {@link DeviceInfoDTO} containing all collected device information.
     */
    DeviceInfoDTO collectInfo();
}

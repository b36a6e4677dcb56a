package ch.schiller.services.info;

/**
 * Values are strings, so implementations can report failures as a text value rather than throwing.
 */
public interface IHardwareInfo {

    /**
     * Returns the hardware device id of the device.
     *
     * @return The hardware device id as string.
     */
    String getDeviceId();

    /**
     * Returns the revision of the device.
     *
     * @return The revision of the device.
     */
    String getRevision();
}

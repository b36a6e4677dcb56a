/*
 * Returns the device id and revision passed to its constructor, unchanged and without reading any
 * file.
 */
package ch.schiller.services.info;

public final class DummyHardwareInfo implements IHardwareInfo {

    private final String deviceId;

    private final String revision;

    public DummyHardwareInfo(String deviceId, String revision) {
        this.deviceId = deviceId;
        this.revision = revision;
    }

    @Override
    public String getDeviceId() {
        return this.deviceId;
    }

    @Override
    public String getRevision() {
        return this.revision;
    }
}

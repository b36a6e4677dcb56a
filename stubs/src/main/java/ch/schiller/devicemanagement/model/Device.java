// Stand-in for the maker's device management model (ch.schiller.devicemanagement.model.Device): a device as it
// reports itself to the server with a keep-alive.
package ch.schiller.devicemanagement.model;

import java.io.Serializable;

public class Device implements Serializable {

    private final String serialNumber;
    private final String applicationId;
    private final long versionId;
    private final String deviceId;
    /** The IPv4 addresses, comma separated. */
    private final String ipAddresses;
    private final String deviceModel;
    private final String versionName;

    public Device(final String serialNumber, final String applicationId, final long versionId, final String deviceId,
                  final String ipAddresses, final String deviceModel, final String versionName) {
        this.serialNumber = serialNumber;
        this.applicationId = applicationId;
        this.versionId = versionId;
        this.deviceId = deviceId;
        this.ipAddresses = ipAddresses;
        this.deviceModel = deviceModel;
        this.versionName = versionName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public long getVersionId() {
        return versionId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getIpAddresses() {
        return ipAddresses;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getVersionName() {
        return versionName;
    }
}

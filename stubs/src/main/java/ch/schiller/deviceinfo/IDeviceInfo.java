// Stand-in for the maker's device info library (ch.schiller.deviceinfo.IDeviceInfo): what the device knows about
// itself, registered in the ServiceLookup by the application.
package ch.schiller.deviceinfo;

public interface IDeviceInfo {

    /** The serial number, null when the device has none yet. */
    ISerialNumber getSerialNumber();

    String getDeviceId();

    String getApplicationId();

    /** The id of the device's hardware (board). */
    String getHardwareDeviceId();

    IVersion getVersion();

    String getDeviceModel();

    /** The hardware revision of the board, a number as text. */
    String getHardwareRevision();
}

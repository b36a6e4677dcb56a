// Stand-in for the maker's device info library (ch.schiller.deviceinfo.IVersion): the software version of the device.
package ch.schiller.deviceinfo;

public interface IVersion {

    String getVersionName();
}

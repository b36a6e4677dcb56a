// Stand-in for the maker's device info library (ch.schiller.deviceinfo.ISerialNumber): a device serial number.
package ch.schiller.deviceinfo;

public interface ISerialNumber {

    String getAsString();

    String getSequenceNumberAsString();

    int getSequenceNumber();

    String getNumberGroupAsString();

    int getNumberGroup();
}

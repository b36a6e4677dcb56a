// Stand-in for the maker's persistence library (ch.schiller.persistence.semaserver.SemaServerDeviceService): the
// devices known to the data server.
package ch.schiller.persistence.semaserver;

import ch.schiller.devicemanagement.model.Device;

public class SemaServerDeviceService {

    /** Tells the server that the device is alive, with its current data. */
    public void keepAlive(final Device device) {
        SemaServerCall.call(Object.class, "device/keepalive", device);
    }
}

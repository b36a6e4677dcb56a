// Stand-in for the maker's ECG processing library (ch.schiller.ecg.dataprocessor.spi.device.IDeviceConnection): a
// byte stream connection to a device.
package ch.schiller.ecg.dataprocessor.spi.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IDeviceConnection {

    String getConnectionName();

    /** Opens the connection unless it is open. */
    void open() throws IOException;

    boolean isOpen();

    InputStream getInputStream();

    OutputStream getOutputStream();

    void close();
}

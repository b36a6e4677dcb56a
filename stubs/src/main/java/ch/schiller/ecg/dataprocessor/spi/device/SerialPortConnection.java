// Stand-in for the maker's ECG processing library: base of the serial connections, which read and write the port's
// device file (line settings are left as the port has them).
package ch.schiller.ecg.dataprocessor.spi.device;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class SerialPortConnection implements IDeviceConnection {

    private final String port;
    private InputStream input;
    private OutputStream output;

    protected SerialPortConnection(final String port) {
        this.port = port;
    }

    protected String getPort() {
        return port;
    }

    @Override
    public synchronized void open() throws IOException {
        if (isOpen()) {
            return;
        }
        input = new FileInputStream(port);
        // appending: opening must never truncate what the port file holds
        output = new FileOutputStream(port, true);
    }

    @Override
    public synchronized boolean isOpen() {
        return input != null;
    }

    @Override
    public synchronized InputStream getInputStream() {
        return input;
    }

    @Override
    public synchronized OutputStream getOutputStream() {
        return output;
    }

    @Override
    public synchronized void close() {
        try {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        } catch (final IOException ex) {
            // closed anyway
        }
        input = null;
        output = null;
    }
}

// Stand-in for the maker's ECG processing library
// (ch.schiller.ecg.dataprocessor.spi.device.TcpClientDeviceConnection): a device reached over TCP.
package ch.schiller.ecg.dataprocessor.spi.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class TcpClientDeviceConnection implements IDeviceConnection {

    private static final int CONNECT_TIMEOUT_MILLIS = 5000;

    private final String host;
    private final int port;
    private final boolean keepAlive;
    private Socket socket;

    public TcpClientDeviceConnection(final String host, final int port, final boolean keepAlive) {
        this.host = host;
        this.port = port;
        this.keepAlive = keepAlive;
    }

    @Override
    public String getConnectionName() {
        return "tcp://" + host + ":" + port;
    }

    @Override
    public synchronized void open() throws IOException {
        if (isOpen()) {
            return;
        }
        final Socket newSocket = new Socket();
        newSocket.setKeepAlive(keepAlive);
        newSocket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
        socket = newSocket;
    }

    @Override
    public synchronized boolean isOpen() {
        return socket != null && !socket.isClosed();
    }

    @Override
    public synchronized InputStream getInputStream() {
        try {
            return socket.getInputStream();
        } catch (final IOException ex) {
            throw new IllegalStateException("Connection " + getConnectionName() + " is not open", ex);
        }
    }

    @Override
    public synchronized OutputStream getOutputStream() {
        try {
            return socket.getOutputStream();
        } catch (final IOException ex) {
            throw new IllegalStateException("Connection " + getConnectionName() + " is not open", ex);
        }
    }

    @Override
    public synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (final IOException ex) {
                // closed anyway
            }
            socket = null;
        }
    }
}

// Stand-in for the maker's ECG processing library (ch.schiller.ecg.dataprocessor.spi.device.WindowsSerialConnection):
// a device on a Windows COM port.
package ch.schiller.ecg.dataprocessor.spi.device;

public final class WindowsSerialConnection extends SerialPortConnection {

    private final int baudrate;

    public WindowsSerialConnection(final String port, final int baudrate) {
        super(port);
        this.baudrate = baudrate;
    }

    @Override
    public String getConnectionName() {
        return "serial " + getPort() + " " + baudrate + " baud";
    }
}

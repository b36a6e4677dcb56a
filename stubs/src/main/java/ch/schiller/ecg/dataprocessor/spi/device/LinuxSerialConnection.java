// Stand-in for the maker's ECG processing library (ch.schiller.ecg.dataprocessor.spi.device.LinuxSerialConnection):
// a device on a Linux serial port (e.g. /dev/ttymxc1).
package ch.schiller.ecg.dataprocessor.spi.device;

public final class LinuxSerialConnection extends SerialPortConnection {

    private final int baudrate;
    private final boolean hardwareFlowControl;

    public LinuxSerialConnection(final String port, final int baudrate, final boolean hardwareFlowControl) {
        super(port);
        this.baudrate = baudrate;
        this.hardwareFlowControl = hardwareFlowControl;
    }

    @Override
    public String getConnectionName() {
        return "serial " + getPort() + " " + baudrate + " baud" + (hardwareFlowControl ? " hwfc" : "");
    }
}

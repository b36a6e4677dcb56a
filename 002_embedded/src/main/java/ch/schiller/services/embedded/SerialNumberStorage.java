package ch.schiller.services.embedded;

import ch.schiller.services.spi.SerialNumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Stores the serial number history of the device in the bootloader environment.
 */
public final class SerialNumberStorage {

    private static final String SERIALNO_VAR = "serialno"; //NON-NLS

    private final IBootloaderEnvironment bootldrEnvironment;

    public SerialNumberStorage(IBootloaderEnvironment bootldrEnvironment) {
        this.bootldrEnvironment = bootldrEnvironment;
    }

    /**
     * Gets the current serial number of the device.
     *
     * @return current serial number (last entry of the history) or null if not set
     */
    public SerialNumber getSerialNumber() {
        List<SerialNumber> serialNumberHistory = getSerialNumberHistory();
        // The last entry is the newest because setSerialNumber always appends.
        return serialNumberHistory.isEmpty() ? null : serialNumberHistory.get(serialNumberHistory.size() - 1);
    }

    /**
     * Gets the original serial number of the device.
     *
     * @return original serial number (first entry of the history) or null if not set
     */
    public SerialNumber getOriginalSerialNumber() {
        List<SerialNumber> serialNumberHistory = getSerialNumberHistory();
        return serialNumberHistory.isEmpty() ? null : serialNumberHistory.get(0);
    }

    /**
     * Gets the serial number history of the device.
     * <p>
     * The format is <code>original;...;new</code>
     * </p>
     *
     * @return history of serial numbers, empty if not set
     * @throws java.io.UncheckedIOException when the bootloader environment cannot be read
     */
    public List<SerialNumber> getSerialNumberHistory() {
        // A missing variable comes back as null and yields an empty history.
        String historyValue = bootldrEnvironment.getProperty(SERIALNO_VAR);
        if (historyValue != null) {
            return parseSerialNumberHistory(historyValue);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Parses the semicolon separated serial number history into a list.
     *
     * @param history history string like <code>original;...;new</code>
     * @return list of serial numbers in stored order
     */
    private List<SerialNumber> parseSerialNumberHistory(String history) {
        // String.split drops trailing empty strings, so "A;B;" gives two entries, but an empty
        // stored value gives one empty SerialNumber.
        String[] parts = history.split(";");
        List<SerialNumber> serialNumbers = new ArrayList<>(parts.length);
        for (String part : parts) {
            serialNumbers.add(new SerialNumber(part));
        }
        return serialNumbers;
    }

    /**
     * Appends the serial number to the history. The history is limited to 20 entries,
     * the original serial number (first entry) is always kept.
     *
     * @param serialNumber new serial number
     * @return false when the bootloader environment could not be written
     * @throws java.io.UncheckedIOException when the stored history cannot be read, so it is not
     *             overwritten
     */
    public boolean setSerialNumber(SerialNumber serialNumber) {
        // The stored history is copied first so adding and trimming never touch the list returned
        // by the environment read, which may be immutable when empty.
        List<SerialNumber> history = new ArrayList<>(getSerialNumberHistory());
        history.add(serialNumber);
        // Removing index 1 drops the oldest replacement while keeping the original at index 0;
        // with 20 stored entries, adding a 21st removes the second entry.
        while (history.size() > 20) {
            history.remove(1);
        }

        // Entries are joined with ";" and parsed back with split(";"), so a serial number
        // containing ";" would come back as two entries.
        String historyValue = String.join(";", history.stream().map(SerialNumber::getAsString).collect(Collectors.toList()));
        return bootldrEnvironment.setProperty(SERIALNO_VAR, historyValue);
    }
}

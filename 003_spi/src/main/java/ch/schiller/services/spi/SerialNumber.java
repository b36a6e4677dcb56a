package ch.schiller.services.spi;

import ch.schiller.deviceinfo.ISerialNumber;

/**
 * Serial Number for devices.
 * <p>
 * Default implementation is the type "number.sequenceno"
 * that can be seen as a 10 digit serial number.
 *
 */
public final class SerialNumber implements ISerialNumber {
    /**
     * Serial number pattern.
     */
    public static final String SERIALNO_PATTERN = "^\\d{4}\\.\\d{6}$";

    private final int numberGroup;
    private final int sequenceNumber;

    /**
     * Creates a new SerialNumber from the given serial no string.
     * <p>
     * Serial number pattern is "^\\d{4}\\.\\d{6}$"
     *
     * @param serialNumber serial number string
     * @throws IllegalArgumentException if serial no pattern is not correct
     */
    public SerialNumber(final String serialNumber) {
        // The pattern admits exactly four digits, a dot and six digits, so both parseInt calls
        // always succeed and never overflow; null is rejected here rather than with a
        // NullPointerException.
        if (serialNumber != null && serialNumber.matches(SERIALNO_PATTERN)) {
            this.numberGroup = Integer.parseInt(serialNumber.substring(0, 4));
            // The sequence part starts after the dot at index 4, e.g. "0123.004567" gives group
            // 123 and sequence 4567.
            this.sequenceNumber = Integer.parseInt(serialNumber.substring(5));
        } else {
            throw new IllegalArgumentException(String.format("Invalid serial number: %s", serialNumber));
        }
    }

    /**
     * Creates a new SerialNumber from the given number group and sequence number.
     *
     * @param numberGroup    number group (major part of serial number)
     * @param sequenceNumber serial number within the number group
     */
    public SerialNumber(final int numberGroup, final int sequenceNumber) {
        // No range check here: values wider than four or six digits, or negative ones, are kept
        // and later formatted wider than the pattern, so getAsString() may not parse back.
        this.numberGroup = numberGroup;
        this.sequenceNumber = sequenceNumber;
    }

    /**
     * Returns as string in format number.sequenceno.
     *
     * @return formatted serial no
     */
    @Override
    public String getAsString() {
        // Zero padding restores leading zeros lost by parsing, e.g. group 123 and sequence 4567
        // give "0123.004567".
        return String.format("%04d.%06d", this.numberGroup, this.sequenceNumber);
    }

    /**
     * Returns sequence number as string.
     *
     * @return sequence number
     */
    @Override
    public String getSequenceNumberAsString() {
        return String.format("%06d", this.sequenceNumber);
    }

    /**
     * Returns sequence number.
     *
     * @return sequence number
     */
    @Override
    public int getSequenceNumber() {
        return this.sequenceNumber;
    }

    /**
     * Returns number group as string.
     *
     * @return number group
     */
    @Override
    public String getNumberGroupAsString() {
        return String.format("%04d", this.numberGroup);
    }

    /**
     * Returns number group.
     *
     * @return number group
     */
    @Override
    public int getNumberGroup() {
        return this.numberGroup;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal serial numbers always share a hash code.
        int hash = 7;
        hash = 79 * hash + this.numberGroup;
        hash = 79 * hash + this.sequenceNumber;
        return hash;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison; the class is final, so no subclass can be equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SerialNumber other = (SerialNumber) obj;
        if (this.numberGroup != other.numberGroup) {
            return false;
        }
        if (this.sequenceNumber != other.sequenceNumber) {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public String toString() {
        return "SerialNumber{" + getAsString() + '}';
    }

}

/*
 * Orders time zones alphabetically by their ID string via TimeZoneConverter, for example placing
 * Europe/Berlin before Europe/Zurich.
 */
package ch.schiller.services.regional;

import java.util.Comparator;
import java.util.TimeZone;

public class TimeZoneComparator implements Comparator<TimeZone> {
    private final TimeZoneConverter converter = new TimeZoneConverter();

    @Override
    public int compare(final TimeZone tz1, final TimeZone tz2) {
        return converter.toString(tz1).compareTo(converter.toString(tz2));
    }
}

/*
 * Converts between TimeZone objects and their ID strings; TimeZone.getTimeZone returns GMT for an
 * unknown ID.
 */
package ch.schiller.services.regional;

import java.util.TimeZone;

import javafx.util.StringConverter;

public class TimeZoneConverter extends StringConverter<TimeZone> {

    @Override
    public TimeZone fromString(final String zoneId) {
        return TimeZone.getTimeZone(zoneId);
    }

    @Override
    public String toString(final TimeZone timeZone) {
        return timeZone.getID();
    }
}

/*
 * Declares operations to read the server time and zone, map an offset to a zone id, set and update
 * the local time and zone, and list the available zones.
 */
package ch.schiller.services.regional;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.TimeZone;

public interface IDateTimeService {
    void setUpdateTime(final LocalDateTime updateTime);

    void updateDateTime();

    void updateTimeZone(final String timeZoneID);

    String getTimeZoneId(final ZoneOffset offset);

    ZonedDateTime getServerTime();

    String getServerTimeZoneId();

    LocalDateTime getLastUpdateDateTime();

    List<TimeZone> getAvailableTimeZones();
}

// Stand-in for the maker's persistence library (ch.schiller.persistence.semaserver.SemaServerDateTimeService): the
// date-time and time zone of the data server.
package ch.schiller.persistence.semaserver;

import java.time.ZoneId;
import java.time.ZonedDateTime;

public class SemaServerDateTimeService {

    public ZonedDateTime getServerDateTime() {
        return SemaServerCall.call(ZonedDateTime.class, "datetime/now");
    }

    public ZoneId getServerTimeZone() {
        return SemaServerCall.call(ZoneId.class, "datetime/zone");
    }
}

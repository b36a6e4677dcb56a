// Stand-in for the maker's updater DTO library (ch.schiller.updater.dto.AdapterDateTime): writes a date-time with zone
// in XML as ISO-8601 text.
package ch.schiller.updater.dto;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class AdapterDateTime extends XmlAdapter<String, ZonedDateTime> {

    @Override
    public ZonedDateTime unmarshal(final String text) {
        return text == null ? null : ZonedDateTime.parse(text, DateTimeFormatter.ISO_ZONED_DATE_TIME);
    }

    @Override
    public String marshal(final ZonedDateTime dateTime) {
        return dateTime == null ? null : DateTimeFormatter.ISO_ZONED_DATE_TIME.format(dateTime);
    }
}

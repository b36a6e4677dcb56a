// Stand-in for the maker's fx components library (ch.schiller.fx.components.converter.DurationConverter): shows a
// duration as hours, minutes and seconds ("1:02:03", negative with a leading "-").
package ch.schiller.fx.components.converter;

import java.time.Duration;

import javafx.util.StringConverter;

public class DurationConverter extends StringConverter<Duration> {

    @Override
    public String toString(final Duration duration) {
        if (duration == null) {
            return "";
        }
        final long seconds = Math.abs(duration.getSeconds());
        return String.format("%s%d:%02d:%02d", duration.isNegative() ? "-" : "", seconds / 3600, seconds / 60 % 60,
                seconds % 60);
    }

    @Override
    public Duration fromString(final String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        final String trimmed = text.trim();
        final boolean negative = trimmed.startsWith("-");
        final String[] parts = (negative ? trimmed.substring(1) : trimmed).split(":");
        if (parts.length != 3) {
            throw new IllegalArgumentException("Not a duration of the form H:mm:ss: " + text);
        }
        final Duration duration = Duration.ofHours(Long.parseLong(parts[0])).plusMinutes(Long.parseLong(parts[1]))
                .plusSeconds(Long.parseLong(parts[2]));
        return negative ? duration.negated() : duration;
    }
}

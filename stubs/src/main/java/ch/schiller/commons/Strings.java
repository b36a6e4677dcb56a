// Stand-in for the maker's commons library (ch.schiller.commons.Strings): string checks the project calls.
package ch.schiller.commons;

public final class Strings {

    private Strings() {
    }

    public static boolean isEmpty(final String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(final String value) {
        return !isEmpty(value);
    }

    public static boolean isBlank(final String value) {
        return value == null || value.isBlank();
    }

    public static boolean isNotBlank(final String value) {
        return !isBlank(value);
    }
}

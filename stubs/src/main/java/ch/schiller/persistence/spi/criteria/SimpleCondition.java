// Stand-in for the maker's persistence SPI (ch.schiller.persistence.spi.criteria.SimpleCondition): a field compared
// with a value or an expression.
package ch.schiller.persistence.spi.criteria;

import java.time.chrono.ChronoZonedDateTime;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.regex.Pattern;

/**
 * Matches an entity when one of the field's values (see {@link Field#valuesOf}) stands in the operator's relation to
 * the value; as in SQL, null is neither less nor greater than anything and matches no pattern.
 */
public class SimpleCondition<T> implements ICondition {

    private enum Operator {
        EQUALS(Objects::equals),
        /** Unlike SQL, null differs from every value but null. */
        NOT_EQUALS((actual, value) -> !Objects.equals(actual, value)),
        LESS_THAN((actual, value) -> compare(actual, value) < 0),
        LESS_THAN_OR_EQUAL((actual, value) -> compare(actual, value) <= 0),
        GREATER_THAN_OR_EQUAL((actual, value) -> actual != null && value != null && compare(actual, value) >= 0),
        /** A SQL LIKE of the value followed by "%": "%" stands for any text, "_" for one character. */
        STARTS_WITH((actual, value) -> actual != null && like(actual.toString(), value + "%"));

        private final BiPredicate<Object, Object> test;

        Operator(final BiPredicate<Object, Object> test) {
            this.test = test;
        }
    }

    private final Field<T> field;
    private final Operator operator;
    private final Object value;

    private SimpleCondition(final Field<T> field, final Operator operator, final Object value) {
        this.field = field;
        this.operator = operator;
        this.value = value;
    }

    public static <T> SimpleCondition<T> equals(final Field<T> field, final T value) {
        return new SimpleCondition<>(field, Operator.EQUALS, value);
    }

    public static <T> SimpleCondition<T> equals(final Field<T> field, final IExpression expression) {
        return new SimpleCondition<>(field, Operator.EQUALS, expression);
    }

    public static <T> SimpleCondition<T> notEquals(final Field<T> field, final T value) {
        return new SimpleCondition<>(field, Operator.NOT_EQUALS, value);
    }

    public static <T> SimpleCondition<T> lessThan(final Field<T> field, final Object value) {
        return new SimpleCondition<>(field, Operator.LESS_THAN, value);
    }

    public static <T> SimpleCondition<T> greaterThanOrEqual(final Field<T> field, final Object value) {
        return new SimpleCondition<>(field, Operator.GREATER_THAN_OR_EQUAL, value);
    }

    public static <T> SimpleCondition<T> lessThanOrEqual(final Field<T> field, final Object value) {
        return new SimpleCondition<>(field, Operator.LESS_THAN_OR_EQUAL, value);
    }

    public static SimpleCondition<String> startsWith(final Field<String> field, final String value) {
        return new SimpleCondition<>(field, Operator.STARTS_WITH, value);
    }

    @Override
    public boolean matches(final Object entity) {
        final Object expected = value instanceof IExpression ? ((IExpression) value).getValue() : value;
        return field.valuesOf(entity).stream().anyMatch(actual -> operator.test.test(actual, expected));
    }

    /** Date-times are compared by their instant; null compares as greater than everything. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(final Object actual, final Object value) {
        if (actual == null || value == null) {
            return 1;
        }
        if (actual instanceof ChronoZonedDateTime && value instanceof ChronoZonedDateTime) {
            return ((ChronoZonedDateTime<?>) actual).toInstant().compareTo(((ChronoZonedDateTime<?>) value).toInstant());
        }
        return ((Comparable) actual).compareTo(value);
    }

    private static boolean like(final String text, final String pattern) {
        final StringBuilder regex = new StringBuilder();
        for (final char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return text.matches(regex.toString());
    }
}

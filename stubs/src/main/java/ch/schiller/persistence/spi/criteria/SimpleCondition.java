// Stand-in for the maker's persistence SPI (ch.schiller.persistence.spi.criteria.SimpleCondition): a field compared
// with a value.
package ch.schiller.persistence.spi.criteria;

import java.util.Objects;

public class SimpleCondition<T> implements ICondition {

    private enum Operator {
        EQUALS
    }

    private final Field<T> field;
    private final Operator operator;
    private final T value;

    private SimpleCondition(final Field<T> field, final Operator operator, final T value) {
        this.field = field;
        this.operator = operator;
        this.value = value;
    }

    public static <T> SimpleCondition<T> equals(final Field<T> field, final T value) {
        return new SimpleCondition<>(field, Operator.EQUALS, value);
    }

    @Override
    public boolean matches(final Object entity) {
        final Object actual = field.valueOf(entity);
        switch (operator) {
            case EQUALS:
                return Objects.equals(actual, value);
            default:
                throw new IllegalStateException("Unknown operator " + operator);
        }
    }
}

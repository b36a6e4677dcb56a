// Stand-in for the maker's persistence SPI (ch.schiller.persistence.spi.criteria.SimpleExpression): a plain value a
// condition compares a field with.
package ch.schiller.persistence.spi.criteria;

public class SimpleExpression implements IExpression {

    private final Object value;

    public SimpleExpression(final Object value) {
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }
}

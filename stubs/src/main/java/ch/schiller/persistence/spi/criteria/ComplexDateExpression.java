// Stand-in for the maker's persistence SPI (ch.schiller.persistence.spi.criteria.ComplexDateExpression): a date-time
// a condition compares a field with.
package ch.schiller.persistence.spi.criteria;

import java.time.ZonedDateTime;

public class ComplexDateExpression implements IExpression {

    private final ZonedDateTime dateTime;

    public ComplexDateExpression(final ZonedDateTime dateTime) {
        this.dateTime = dateTime;
    }

    @Override
    public ZonedDateTime getValue() {
        return dateTime;
    }
}

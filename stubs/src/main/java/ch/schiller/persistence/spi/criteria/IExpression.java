// Stand-in for the maker's persistence SPI (ch.schiller.persistence.spi.criteria): an expression a condition compares
// a field with, standing for a value.
package ch.schiller.persistence.spi.criteria;

import java.io.Serializable;

public interface IExpression extends Serializable {

    Object getValue();
}

// Stand-in for the maker's persistence SPI (ch.schiller.persistence.spi.criteria.ICondition): a condition of a query,
// evaluated on an entity.
package ch.schiller.persistence.spi.criteria;

import java.io.Serializable;

public interface ICondition extends Serializable {

    boolean matches(Object entity);
}

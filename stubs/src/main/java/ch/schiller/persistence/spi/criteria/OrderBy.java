// Stand-in for the maker's persistence SPI (ch.schiller.persistence.spi.criteria.OrderBy): the order of a query's
// result by a property of the entities (a dotted path allowed).
package ch.schiller.persistence.spi.criteria;

import java.io.Serializable;
import java.util.Comparator;

public class OrderBy implements Serializable {

    private final String fieldName;
    private final EOrderType orderType;

    public OrderBy(final String fieldName, final EOrderType orderType) {
        this.fieldName = fieldName;
        this.orderType = orderType;
    }

    /** Compares entities by the property, nulls first in ascending order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Comparator<Object> comparator() {
        final Field<?> field = new Field<>(null, Object.class, fieldName);
        final Comparator<Object> ascending = Comparator.comparing(entity -> (Comparable) field.valuesOf(entity).get(0),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        return orderType == EOrderType.DESC ? ascending.reversed() : ascending;
    }
}

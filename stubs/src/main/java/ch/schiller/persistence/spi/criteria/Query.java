// Stand-in for the maker's persistence SPI (ch.schiller.persistence.spi.criteria.Query): which entities of a type to
// read (all when the condition is null), in which order and which of their fields the caller needs.
package ch.schiller.persistence.spi.criteria;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Query<T> implements Serializable {

    private ICondition condition;
    private List<Field<?>> resultFields = new ArrayList<>();
    private OrderBy orderBy;

    public Query(final Class<T> entityType, final ICondition condition) {
        this.condition = condition;
    }

    /** A query for all entities of the type. */
    public static <T> Query<T> all(final Class<T> entityType) {
        return new Query<>(entityType, null);
    }

    public void setCondition(final ICondition condition) {
        this.condition = condition;
    }

    /** True when the entity is one the query asks for. */
    public boolean matches(final T entity) {
        return condition == null || condition.matches(entity);
    }

    /** The entities the query asks for, in its order. */
    public List<T> select(final Stream<T> entities) {
        final Stream<T> matching = entities.filter(this::matches);
        return (orderBy == null ? matching : matching.sorted(orderBy.comparator())).collect(Collectors.toList());
    }

    public void setOrderBy(final OrderBy orderBy) {
        this.orderBy = orderBy;
    }

    public void setResultFields(final List<Field<?>> resultFields) {
        this.resultFields = new ArrayList<>(resultFields);
    }
}

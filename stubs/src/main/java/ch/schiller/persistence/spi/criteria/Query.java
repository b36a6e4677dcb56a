// Stand-in for the maker's persistence SPI (ch.schiller.persistence.spi.criteria.Query): which entities of a type to
// read (all when the condition is null) and which of their fields the caller needs.
package ch.schiller.persistence.spi.criteria;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Query<T> implements Serializable {

    private final Class<T> entityType;
    private final ICondition condition;
    private List<Field<?>> resultFields = new ArrayList<>();

    public Query(final Class<T> entityType, final ICondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public Class<T> getEntityType() {
        return entityType;
    }

    public ICondition getCondition() {
        return condition;
    }

    /** True when the entity is one the query asks for. */
    public boolean matches(final T entity) {
        return condition == null || condition.matches(entity);
    }

    public List<Field<?>> getResultFields() {
        return resultFields;
    }

    public void setResultFields(final List<Field<?>> resultFields) {
        this.resultFields = new ArrayList<>(resultFields);
    }
}

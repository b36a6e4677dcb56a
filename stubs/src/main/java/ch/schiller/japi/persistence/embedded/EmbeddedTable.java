// Stand-in for the maker's local database (ch.schiller.japi.persistence.embedded): a table of the in-memory database
// that keeps copies of the stored entities, so that a caller's instance changes nothing until it is stored again.
package ch.schiller.japi.persistence.embedded;

import ch.schiller.persistence.spi.criteria.Query;
import ch.schiller.standin.Bodies;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

public final class EmbeddedTable<T extends Serializable> {

    private final Function<T, String> idOf;
    private final List<T> rows = new ArrayList<>();

    EmbeddedTable(final Function<T, String> idOf) {
        this.idOf = idOf;
    }

    /** Copies of the stored entities the query asks for, in its order. */
    public List<T> select(final Query<T> query) {
        return select(query, Stream::of);
    }

    /** Copies of the entities the query asks for among those elementsOf reaches in the stored ones, in its order. */
    public synchronized <E> List<E> select(final Query<E> query, final Function<T, Stream<E>> elementsOf) {
        return copy(new ArrayList<>(query.select(rows.stream().flatMap(elementsOf))));
    }

    /** A copy of the stored entity with the id, null when there is none. */
    public synchronized T get(final String id) {
        return rows.stream().filter(row -> id != null && id.equals(idOf.apply(row))).findFirst().map(EmbeddedTable::copy)
                .orElse(null);
    }

    /** Stores a copy of the entity in place of the stored one with its id, or as a new one (always without id). */
    public synchronized void store(final T entity) {
        final T copy = copy(entity);
        for (int i = 0; i < rows.size(); i++) {
            if (idOf.apply(entity) != null && idOf.apply(entity).equals(idOf.apply(rows.get(i)))) {
                rows.set(i, copy);
                return;
            }
        }
        rows.add(copy);
    }

    public synchronized void delete(final String id) {
        rows.removeIf(row -> Objects.equals(idOf.apply(row), id));
    }

    /** Changes the stored entities themselves (not copies) under the table's lock. */
    public synchronized void change(final Consumer<List<T>> change) {
        change.accept(rows);
    }

    synchronized void clear() {
        rows.clear();
    }

    /** A deep copy (through serialization); entities copied together keep sharing what they shared. */
    @SuppressWarnings("unchecked")
    public static <E> E copy(final E entity) {
        return (E) Bodies.deserialize(Bodies.serialize(entity));
    }
}

// Stand-in for the maker's persistence SPI (ch.schiller.persistence.spi.criteria.Field): a property of an entity,
// reached from the queried entity through the dotted path of properties (null for the entity itself); a collection on
// the path is entered element by element.
package ch.schiller.persistence.spi.criteria;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class Field<T> implements Serializable {

    private final String path;
    private final String name;

    public Field(final String path, final Class<?> entityType, final String name) {
        this.path = path;
        this.name = name;
    }

    /**
     * The values of the property on the queried entity: one, or one per element of a collection on the path (null
     * where a property on the path is null).
     */
    public List<Object> valuesOf(final Object root) {
        List<Object> values = Collections.singletonList(root);
        final String properties = path == null ? name : path + "." + name;
        for (final String property : properties.split("\\.")) {
            final List<Object> next = new ArrayList<>();
            for (final Object value : values) {
                final Object read = value == null ? null : read(value, property);
                if (read instanceof Collection) {
                    next.addAll((Collection<?>) read);
                } else {
                    next.add(read);
                }
            }
            values = next;
        }
        return values;
    }

    private static Object read(final Object bean, final String property) {
        final String suffix = Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (final String prefix : new String[] {"get", "is"}) {
            try {
                final Method getter = bean.getClass().getMethod(prefix + suffix);
                return getter.invoke(bean);
            } catch (final NoSuchMethodException ex) {
                // try the next form
            } catch (final ReflectiveOperationException ex) {
                throw new IllegalStateException("Cannot read " + property + " of " + bean.getClass().getName(), ex);
            }
        }
        throw new IllegalArgumentException("No property " + property + " in " + bean.getClass().getName());
    }
}

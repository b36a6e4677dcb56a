// Stand-in for the maker's persistence SPI (ch.schiller.persistence.spi.criteria.Field): a property of an entity,
// reached from the queried entity through the dotted path of properties (null for the entity itself).
package ch.schiller.persistence.spi.criteria;

import java.io.Serializable;
import java.lang.reflect.Method;

public class Field<T> implements Serializable {

    private final String path;
    private final Class<?> entityType;
    private final String name;

    public Field(final String path, final Class<?> entityType, final String name) {
        this.path = path;
        this.entityType = entityType;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    /** The value of the property on the queried entity, null when a property on the path is null. */
    public Object valueOf(final Object root) {
        Object value = root;
        final String properties = path == null ? name : path + "." + name;
        for (final String property : properties.split("\\.")) {
            if (value == null) {
                return null;
            }
            value = read(value, property);
        }
        return value;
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

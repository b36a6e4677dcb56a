// Stand-in for the maker's utilities (ch.schiller.utils.YamlWriter): writes chosen properties of a bean as YAML, on
// snakeyaml.
package ch.schiller.utils;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public final class YamlWriter {

    private YamlWriter() {
    }

    /**
     * A YAML block mapping of the bean's properties in the order given, one "name: value" line each (ending with a
     * line break). Texts, numbers and booleans stay as they are, enums are written by name, other values (e.g.
     * date-times) as their text.
     *
     * @throws IllegalArgumentException when the bean has no readable property of an attribute's name
     */
    public static String getYamlStringForAttributes(final Object bean, final String... attributes) {
        final Map<String, Object> values = new LinkedHashMap<>();
        for (final String attribute : attributes) {
            values.put(attribute, plain(read(bean, attribute)));
        }
        final DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options).dump(values);
    }

    private static Object read(final Object bean, final String attribute) {
        try {
            final PropertyDescriptor property = Arrays.stream(Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors())
                    .filter(p -> p.getName().equals(attribute) && p.getReadMethod() != null).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("No property " + attribute + " in " + bean.getClass().getName()));
            return property.getReadMethod().invoke(bean);
        } catch (final IntrospectionException | IllegalAccessException | InvocationTargetException ex) {
            throw new IllegalStateException("Cannot read " + attribute + " of " + bean.getClass().getName(), ex);
        }
    }

    private static Object plain(final Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        return value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
    }
}

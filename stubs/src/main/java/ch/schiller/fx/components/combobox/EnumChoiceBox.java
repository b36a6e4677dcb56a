// Stand-in for the maker's fx components library (ch.schiller.fx.components.combobox.EnumChoiceBox): a choice box
// of the constants of an enum, shown translated or by name.
package ch.schiller.fx.components.combobox;

import ch.schiller.commons.EnumTranslator;

import java.util.Arrays;
import java.util.Comparator;
import java.util.function.Predicate;

import javafx.scene.control.ChoiceBox;
import javafx.util.StringConverter;

public class EnumChoiceBox<E extends Enum<E>> extends ChoiceBox<E> {

    /**
     * @param enumType   the enum whose constants are offered
     * @param translated {@code true} to show the constants through {@link EnumTranslator}, else by name
     * @param filter     the constants to offer, or {@code null} for all
     * @param order      the order of the constants, or {@code null} for their declaration order
     */
    public EnumChoiceBox(final Class<E> enumType, final boolean translated, final Predicate<E> filter,
            final Comparator<E> order) {
        Arrays.stream(enumType.getEnumConstants())
                .filter(filter == null ? value -> true : filter)
                .sorted(order == null ? Comparator.naturalOrder() : order)
                .forEach(getItems()::add);
        setConverter(new StringConverter<>() {
            @Override
            public String toString(final E value) {
                return value == null ? "" : translated ? EnumTranslator.translate(value) : value.name();
            }

            @Override
            public E fromString(final String text) {
                return getItems().stream().filter(value -> toString(value).equals(text)).findFirst().orElse(null);
            }
        });
    }
}

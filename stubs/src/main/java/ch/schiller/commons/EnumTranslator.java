// Stand-in for the maker's commons library (ch.schiller.commons.EnumTranslator): the display text of an enum constant,
// key "EnumName.CONSTANT" in the Bundle beside the enum.
package ch.schiller.commons;

public final class EnumTranslator {

    private EnumTranslator() {
    }

    public static String translate(final Enum<?> value) {
        final Class<?> type = value.getDeclaringClass();
        return I18N.translate(type, type.getSimpleName() + "." + value.name());
    }
}

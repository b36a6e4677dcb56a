// Stand-in for the maker's commons library (ch.schiller.commons.I18N): texts from the resource bundle "Bundle" beside
// the calling class, the key itself when there is none.
package ch.schiller.commons;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class I18N {

    private I18N() {
    }

    public static String translate(final Class<?> context, final String key, final Object... arguments) {
        return translate(context, key, Locale.getDefault(), arguments);
    }

    public static String translate(final Class<?> context, final String key, final Locale locale) {
        return translate(context, key, locale, new Object[0]);
    }

    private static String translate(final Class<?> context, final String key, final Locale locale,
                                    final Object[] arguments) {
        String text = key;
        try {
            final String bundle = context.getPackageName() + ".Bundle";
            text = ResourceBundle.getBundle(bundle, locale, context.getClassLoader()).getString(key);
        } catch (final MissingResourceException ex) {
            // the key stands for the text
        }
        return arguments.length == 0 ? text : MessageFormat.format(text, arguments);
    }
}

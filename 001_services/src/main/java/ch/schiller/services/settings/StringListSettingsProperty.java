/*
 * A multi-line String setting that also exposes its content as a list of lines. The text is stored
 * unchanged. A change listener added in the constructor re-splits it into items on every change,
 * and getItemsProperty hands out a read-only view of that list. The maximum total length and the
 * line length are stored for callers. length, isEmpty and isNotEmpty build bindings on the text.
 */
package ch.schiller.services.settings;

import ch.schiller.commons.Strings;
import ch.schiller.settings.model.ESettingLevel;
import ch.schiller.settings.model.ISettingKeyProvider;

import java.util.ArrayList;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.IntegerBinding;
import javafx.beans.value.ObservableStringValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public final class StringListSettingsProperty extends SettingsPropertyBase<String> implements ObservableStringValue {

    /**
     * "\r\n" is tried first so that a Windows line ending splits once, instead of leaving an extra
     * empty piece between "\r" and "\n".
     */
    private static final String SPLIT_PATTERN = "\r\n|\r|\n";

    private final ObservableList<String> items = FXCollections.observableArrayList();
    private final ObservableList<String> readOnlyItems = FXCollections.unmodifiableObservableList(items);

    private final int maxLength;
    private final int lineLength;

    StringListSettingsProperty(
            ESettingLevel level,
            Class<? extends ISettingKeyProvider> settingProviderClass,
            String settingsKey,
            boolean needsRestart,
            String defaultValue,
            int maxLength,
            int lineLength) {
        super(level, settingProviderClass, settingsKey, needsRestart, defaultValue);
        this.maxLength = maxLength;
        this.lineLength = lineLength;

        // No store is attached yet at this point, so this fills the list from the default; later
        // updates come from the listener.
        this.setItems(this.get());
        // The listener lands in the base class change list, so destroy also stops these updates.
        this.addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) ->
                StringListSettingsProperty.this.setItems(newValue));
    }

    @Override
    public String convertToObject(String propertyValue) {
        return propertyValue;
    }

    @Override
    public String convertToString(String objectValue) {
        return objectValue;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public int getLineLength() {
        return lineLength;
    }

    public IntegerBinding length() {
        // The binding tracks this property's text, so it updates whenever the stored value
        // changes.
        return Bindings.length(this);
    }

    public BooleanExpression isEmpty() {
        return Bindings.isEmpty(this);
    }

    public BooleanExpression isNotEmpty() {
        return Bindings.isNotEmpty(this);
    }

    public ObservableList<String> getItemsProperty() {
        return readOnlyItems;
    }

    private void setItems(String settingValue) {
        if (settingValue == null) {
            items.clear();
            return;
        }

        final var newValues = new ArrayList<String>();
        // Lines are split on any line ending, and pieces that Strings.isBlank flags are dropped;
        // for example, "a\nb\r\nc" becomes [a, b, c].
        for (var singleString : settingValue.split(SPLIT_PATTERN)) {
            if (!Strings.isBlank(singleString)) {
                newValues.add(singleString);
            }
        }
        // setAll replaces the whole list in a single change.
        items.setAll(newValues);
    }
}

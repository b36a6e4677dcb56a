// Stand-in for the maker's commons library (ch.schiller.commons.fx.PropertyUtils): mirrors a property that changes on
// any thread into one that changes on the FX thread.
package ch.schiller.commons.fx;

import javafx.application.Platform;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;

public final class PropertyUtils {

    private PropertyUtils() {
    }

    public static ReadOnlyBooleanProperty toFxThreadProperty(final ReadOnlyBooleanProperty source) {
        final ReadOnlyBooleanWrapper mirror = new ReadOnlyBooleanWrapper(source.get());
        follow(source, mirror);
        return mirror.getReadOnlyProperty();
    }

    public static ReadOnlyIntegerProperty toFxThreadProperty(final ReadOnlyIntegerProperty source) {
        final ReadOnlyIntegerWrapper mirror = new ReadOnlyIntegerWrapper(source.get());
        follow(source, mirror);
        return mirror.getReadOnlyProperty();
    }

    public static <T> ReadOnlyObjectProperty<T> toFxThreadProperty(final ReadOnlyObjectProperty<T> source) {
        final ReadOnlyObjectWrapper<T> mirror = new ReadOnlyObjectWrapper<>(source.get());
        follow(source, mirror);
        return mirror.getReadOnlyProperty();
    }

    @SuppressWarnings("unchecked")
    private static <T> void follow(final ObservableValue<T> source, final Property<?> mirror) {
        source.addListener((observable, oldValue, newValue) -> {
            if (Platform.isFxApplicationThread()) {
                ((Property<T>) mirror).setValue(newValue);
            } else {
                Platform.runLater(() -> ((Property<T>) mirror).setValue(source.getValue()));
            }
        });
    }
}

/*
 * Event that names which text field requested a patient data query and which query mode to run.
 * Every instance carries the single type PDQ_EVENT.
 */
package ch.schiller.services.pdq;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.control.TextField;

public class PdqEvent extends Event {

    /**
     * The type's supertype is Event.ANY, so handlers registered for any event also receive PDQ
     * events.
     */
    public static final EventType<PdqEvent> PDQ_EVENT = new EventType<>(Event.ANY, "PDQ_EVENT");

    private final TextField sourceField;
    private final EPDQMode pdqMode;

    public PdqEvent(TextField sourceField, EPDQMode pdqMode) {
        super(PDQ_EVENT);
        this.sourceField = sourceField;
        this.pdqMode = pdqMode;
    }

    public EPDQMode getPdqMode() {
        return pdqMode;
    }

    public TextField getSourceField() {
        return sourceField;
    }
}

/*
 * Base for a JavaFX background service whose result is an optional visit. It holds the visit id in
 * a property that subclasses read when they build each task.
 */
package ch.schiller.services.pdq;

import ch.schiller.ecg.pdms.model.Visit;

import java.util.Optional;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Service;

public abstract class AbstractPdqByVisitIdService extends Service<Optional<Visit>> {

    private final StringProperty visitId = new SimpleStringProperty();

    public void setVisitId(String visitId) {
        this.visitId.set(visitId);
    }

    public StringProperty visitIdProperty() {
        return visitId;
    }
}

/*
 * Base for a JavaFX background service whose result is an optional patient. It holds the patient
 * id in a property that subclasses read when they build each task.
 */
package ch.schiller.services.pdq;

import ch.schiller.ecg.pdms.model.Patient;

import java.util.Optional;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Service;

public abstract class AbstractPdqByPatientIdService extends Service<Optional<Patient>> {

    private final StringProperty patientId= new SimpleStringProperty();

    public void setPatientId(String patientId) {
        this.patientId.set(patientId);
    }

    public StringProperty patientIdProperty() {
        return patientId;
    }
}

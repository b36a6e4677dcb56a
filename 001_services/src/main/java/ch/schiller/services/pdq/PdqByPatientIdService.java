/*
 * Looks up a patient by patient id on a background JavaFX task. createTask copies the current id
 * into a new task. The task's call fetches SemaServerServices from the lookup and wraps the
 * returned patient in an Optional.
 */
package ch.schiller.services.pdq;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.I18N;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.services.SemaServerServices;

import java.util.Optional;

import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaFX service to lookup patient data by patient id
 *
 */
public final class PdqByPatientIdService extends AbstractPdqByPatientIdService {
    
    @Override
    protected Task<Optional<Patient>> createTask() {
        // The id is copied when the task is created. Changing the property afterwards only affects
        // the next start or restart, never a task that is already running.
        return new PdqByPatientIdTask(patientIdProperty().get());
    }

    private static final class PdqByPatientIdTask extends Task<Optional<Patient>> {

        private static final Logger LOG = LoggerFactory.getLogger(PdqByPatientIdTask.class);
        private final String patientId;

        public PdqByPatientIdTask(String patientId) {
            // The title is set in the constructor, so it is already in place before the service
            // starts running the task.
            updateTitle(I18N.translate(PdqByPatientIdTask.class, "PdqByPatientIdTask.Title"));
            this.patientId = patientId;
        }

        @Override
        protected Optional<Patient> call() throws Exception {

            // The progress message is the translated query mode, not the id being searched.
            updateMessage(EnumTranslator.translate(EPDQMode.PDQByPatientId));

            LOG.info("PDQ by patient id '{}'", patientId);

            long start = System.currentTimeMillis();
            SemaServerServices semaServerServices = ServiceLookup.lookup(SemaServerServices.class);
            // A null from the server becomes Optional.empty(). Any exception from the lookup or
            // the query is not caught, so it fails the task instead of producing an empty result.
            Optional<Patient> result = Optional.ofNullable(semaServerServices.getPatientByPatientId(patientId));
            // The timing is logged only when the query returns normally, because an exception
            // skips this line.
            LOG.debug("PDQ by patient id took {} ms", System.currentTimeMillis() - start);
            return result;
        }
    }
}

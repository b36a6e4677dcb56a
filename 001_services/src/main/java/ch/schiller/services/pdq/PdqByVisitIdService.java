/*
 * Looks up a visit by visit id on a background JavaFX task. createTask copies the current id into
 * a new task. The task's call fetches SemaServerServices from the lookup and wraps the returned
 * visit in an Optional.
 */
package ch.schiller.services.pdq;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.I18N;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.services.SemaServerServices;

import java.util.Optional;

import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaFX service to lookup visit data by visit id
 *
 */
public final class PdqByVisitIdService extends AbstractPdqByVisitIdService {
    
    @Override
    protected Task<Optional<Visit>> createTask() {
        // The id is copied at task creation, so later changes to the property apply only to the
        // next start or restart.
        return new PdqByVisitIdTask(visitIdProperty().get());
    }

    private static final class PdqByVisitIdTask extends Task<Optional<Visit>> {

        private static final Logger LOG = LoggerFactory.getLogger(PdqByVisitIdTask.class);
        private final String visitId;

        public PdqByVisitIdTask(String visitId) {
            // The title comes from a translation key and is set before the service can run the
            // task.
            updateTitle(I18N.translate(PdqByVisitIdTask.class, "PdqByVisitIdTask.Title"));
            this.visitId = visitId;
        }

        @Override
        protected Optional<Visit> call() throws Exception {

            updateMessage(EnumTranslator.translate(EPDQMode.PDQByVisitId));

            LOG.info("PDQ by visit id '{}'", visitId);

            long start = System.currentTimeMillis();
            SemaServerServices semaServerServices = ServiceLookup.lookup(SemaServerServices.class);
            // A null visit becomes Optional.empty(). Exceptions from the lookup or the query
            // propagate and mark the task as failed.
            Optional<Visit> result = Optional.ofNullable(semaServerServices.getVisitByVisitId(visitId));

            // The elapsed time is logged only on success, because a thrown exception skips this
            // line.
            LOG.debug("PDQ by visit id took {} ms", System.currentTimeMillis() - start);
            return result;
        }
    }

}

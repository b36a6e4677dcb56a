/*
 * Loads the recording list in a JavaFX background service, optionally narrowed by a quick-filter
 * text. Each time the service starts, createTask copies the current filter value into a new task,
 * so later edits to the property only affect the next run. The task builds a query, fetches
 * recordings through a new EmbeddedRecordingService, and wraps each one in a RecordingListEntry.
 * It also logs how long the fetch took.
 */
package ch.schiller.services.embedded.recordinglist;

import ch.schiller.commons.Strings;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.japi.persistence.embedded.EmbeddedRecordingService;
import ch.schiller.persistence.spi.criteria.ConditionGroup;
import ch.schiller.persistence.spi.criteria.EGroupType;
import ch.schiller.persistence.spi.criteria.Field;
import ch.schiller.persistence.spi.criteria.ICondition;
import ch.schiller.persistence.spi.criteria.Query;
import ch.schiller.persistence.spi.criteria.SimpleCondition;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ReadRecordingsService extends Service<List<RecordingListEntry>> {

  private static final Logger LOG = LoggerFactory.getLogger(ReadRecordingsService.class);

  /**
   * Bound by callers to the filter text; it is only read when a task is created, not watched.
   */
  private final StringProperty quickFilter = new SimpleStringProperty();


  public StringProperty quickFilterProperty() {
    return quickFilter;
  }

  @Override
  protected Task<List<RecordingListEntry>> createTask() {
    // The filter is read here, when the service creates the task, and not inside call(), which
    // runs on a background thread and must not touch the property.
    return new ReadRecordingsTask(quickFilter.get());
  }


  private static final class ReadRecordingsTask extends Task<List<RecordingListEntry>> {

    private final String quickFilter;


    public ReadRecordingsTask(String quickFilter) {
      this.quickFilter = quickFilter;
    }


    @Override
    protected List<RecordingListEntry> call() throws Exception {
      long start = System.currentTimeMillis();
      try {
        // Each run creates its own EmbeddedRecordingService instance; the fetched list is mapped
        // one-to-one into entries, keeping its order.
        List<Recording> fetched = (new EmbeddedRecordingService()).getRecordingList(createQuickFilterQuery());
        return fetched.stream().map(RecordingListEntry::new).collect(Collectors.toList());
      } finally {
        long end = System.currentTimeMillis();
        // Runs in finally so the elapsed time is logged even when the fetch throws; the exception
        // still propagates and fails the task.
        LOG.debug("Fetched recordings in {} ms", end - start);
      }
    }

    private Query<Recording> createQuickFilterQuery() {
      // Stays null for a null, empty or blank filter, and the query is then built with a null
      // condition.
      ICondition quickFilterCondition = null;
      if (Strings.isNotBlank(quickFilter)) {
        // For example, the filter "Mu" becomes "Mu%" and is matched as a prefix against visit id,
        // patient id, first name and last name. A recording passes if any one of the four matches,
        // because they are combined in an OR group.
        final String wildcard = quickFilter + "%";
        ICondition visitId =
            SimpleCondition.startsWith(new Field<>("visit", Visit.class, "visitId"), wildcard);
        ICondition patientId = SimpleCondition.startsWith(
            new Field<>("visit.patient", Patient.class, "patientId"), wildcard);
        ICondition firstName = SimpleCondition.startsWith(
            new Field<>("visit.patient", Patient.class, "firstname"), wildcard);
        ICondition lastName = SimpleCondition.startsWith(new Field<>("visit.patient", Patient.class, "lastname"),
            wildcard);

        quickFilterCondition = new ConditionGroup(EGroupType.OR,
            Arrays.asList(visitId, patientId, firstName, lastName));
      }

      return new Query<>(Recording.class, quickFilterCondition);
    }

  }

}

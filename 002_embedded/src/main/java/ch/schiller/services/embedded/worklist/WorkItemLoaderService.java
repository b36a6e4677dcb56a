/*
 * Loads all work items from local embedded storage on a background thread, and the list becomes
 * the service's value. Each start runs a new task that creates its own storage service and queries
 * WorkItem with no further criteria.
 */
package ch.schiller.services.embedded.worklist;

import ch.schiller.ecg.pdms.model.WorkItem;
import ch.schiller.japi.persistence.embedded.EmbeddedWorkItemService;
import ch.schiller.persistence.spi.criteria.Query;

import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to load workitems from the local storage
 *
 */
public final class WorkItemLoaderService extends Service<List<WorkItem>> {

    @Override
    protected Task<List<WorkItem>> createTask() {
        return new WorkItemLoaderTask();
    }

    private static final class WorkItemLoaderTask extends Task<List<WorkItem>> {

        private static final Logger LOG = LoggerFactory.getLogger(WorkItemLoaderTask.class);

        @Override
        protected List<WorkItem> call() throws Exception {
            LOG.debug("Load workitems from local storage");

            // A new storage service instance on each run, so no state carries over between loads.
            EmbeddedWorkItemService workItemService = new EmbeddedWorkItemService();
            return workItemService.getWorkItemList(new Query<>(WorkItem.class, null));
        }
    }

}

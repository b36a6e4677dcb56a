/*
 * Cancels a batch of work items in the background while reporting progress. The task works on
 * clones taken when the service starts. For each item it sets the stored state to Canceled,
 * publishes a cancellation message built from the freshly re-read item and, if an audit service is
 * registered, stores an audit message. Items are handled in list order, and cancelling the task
 * stops it before the next item.
 */
package ch.schiller.services.embedded.worklist;

import ch.schiller.commons.I18N;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.model.AuditMessageFactory;
import ch.schiller.ecg.pdms.model.EWorkItemState;
import ch.schiller.ecg.pdms.model.WorkItem;
import ch.schiller.persistence.spi.IAuditMessageService;
import ch.schiller.persistence.spi.IWorkItemService;
import ch.schiller.services.messaging.IMessageService;
import ch.schiller.services.messaging.MessageFactory;

import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * A cancel service which cancels a selection of work items.
 */
public class CancelWorkItemsService extends Service<List<WorkItem>> {

    private final ObservableList<WorkItem> workItems = FXCollections.observableArrayList();

    public ObservableList<WorkItem> getWorkItems() {
        return workItems;
    }

    @Override
    protected Task<List<WorkItem>> createTask() {
        // Hands over the live list; the task constructor copies it, so edits made to the list
        // during the run do not reach the task.
        return new CancelWorkItemsTask(workItems);
    }

    private static final class CancelWorkItemsTask extends Task<List<WorkItem>> {

        private final List<WorkItem> workItems;

        public CancelWorkItemsTask(List<WorkItem> workItems) {
            // Clones each item so the task's list and items cannot be changed by the FX-side list
            // while the task runs.
            this.workItems = workItems.stream().map(WorkItem::clone).collect(Collectors.toList());
            updateTitle(I18N.translate(CancelWorkItemsTask.class, "CancelWorkItemsTask.Title"));
        }

        @Override
        protected List<WorkItem> call() throws Exception {
            updateProgress(0, workItems.size());
            for (int idx = 0; idx < workItems.size(); idx++) {
                // The check runs before each item, so items already processed stay canceled and
                // the rest are left untouched.
                if (isCancelled()) {
                    break;
                }
                updateMessage(I18N.translate(CancelWorkItemsTask.class, "CancelWorkItemsTask.Cancelling.Text",
                        idx + 1, workItems.size()));
                cancelWorkItem(workItems.get(idx));
                // Progress counts finished items; with 3 items it goes 0/3, 1/3, 2/3, 3/3.
                updateProgress(idx + 1, workItems.size());
            }
            return workItems;
        }

        private void cancelWorkItem(WorkItem workItem) {
            IWorkItemService workItemService = ServiceLookup.lookup(IWorkItemService.class);
            // The state must be stored before the next lookup, because the message is built from
            // the item re-read by job id and so carries the updated state.
            workItemService.updateWorkItemState(workItem.getDeviceId(), workItem.getJobId(), EWorkItemState.Canceled);
            IMessageService messageService = ServiceLookup.lookup(IMessageService.class);
            messageService.publish(MessageFactory.createWorkItemCancelledMessage(workItemService.getWorkItemByJobId(workItem.getJobId())));
            // Auditing is optional: with no audit service registered the item is still canceled
            // and announced.
            ServiceLookup.lookupOptional(IAuditMessageService.class).ifPresent(service ->
                    service.storeAuditMessage(ServiceLookup.lookup(AuditMessageFactory.class).createCancelWorkItemAuditMessage(workItem)));
        }

    }

}

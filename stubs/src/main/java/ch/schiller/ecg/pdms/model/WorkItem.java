// Stand-in for the maker's data model (ch.schiller.ecg.pdms.model.WorkItem): a work list order.
package ch.schiller.ecg.pdms.model;

public class WorkItem {
}

/*
 * Declares a service that accepts incoming work items, exposes the waiting one as a read-only
 * JavaFX property, and starts a recording.
 */
package ch.schiller.services.spi.order;

import ch.schiller.ecg.pdms.model.WorkItem;

import javafx.beans.property.ReadOnlyObjectProperty;

public interface IOrderService {

	void orderReceived( WorkItem wi );
	
	ReadOnlyObjectProperty<WorkItem> waitingOrderProperty();

	void startOrderedRecording();
	
	
}

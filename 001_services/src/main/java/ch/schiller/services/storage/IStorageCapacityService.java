/*
 * Gives read-only observable access to the current storage fill state.
 */
package ch.schiller.services.storage;

import javafx.beans.property.ReadOnlyObjectProperty;

@FunctionalInterface
public interface IStorageCapacityService {
    
    ReadOnlyObjectProperty<EStorageCapacityState> capacityStateProperty();
    
}

/*
 * Lists the three storage fill levels that the capacity service reports.
 */
package ch.schiller.services.storage;

public enum EStorageCapacityState {
    Empty, AlmostFull, Full
}

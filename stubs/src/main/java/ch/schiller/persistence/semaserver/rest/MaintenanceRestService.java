// Stand-in for the maker's persistence library (ch.schiller.persistence.semaserver.rest.MaintenanceRestService): the
// maintenance state of the data server.
package ch.schiller.persistence.semaserver.rest;

import ch.schiller.persistence.semaserver.SemaServerCall;

public class MaintenanceRestService {

    /**
     * @throws ch.schiller.persistence.spi.exceptions.PersistenceException when the server refuses or cannot be reached
     */
    public boolean isMaintenanceEnabled() {
        return SemaServerCall.call(Boolean.class, "maintenance/enabled");
    }
}

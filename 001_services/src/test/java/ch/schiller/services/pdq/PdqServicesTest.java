/*
 * Runs the patient and visit lookup-by-id services against an in-process DataServer that holds one
 * patient, P-1, with one visit, V-1. setUp seeds the server, starts it, points the server
 * connection at it and registers SemaServerServices. tearDown undoes these steps in reverse order.
 * Each helper runs a fresh service to completion, expects SUCCEEDED even when nothing matches, and
 * reads the Optional result on the FX thread.
 */
package ch.schiller.services.pdq;

import static ch.schiller.services.ServerTestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.semaserver.standin.DataServer;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.services.FxToolkit;
import ch.schiller.services.SemaServerServices;
import ch.schiller.services.ServerTestSupport;

import java.util.Optional;

import javafx.concurrent.Worker;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Patient and visit lookups by id on the data server. */
class PdqServicesTest {

    private final DataServer server = new DataServer();
    private final SemaServerServices services = new SemaServerServices();

    @BeforeEach
    void setUp() throws Exception {
        // The visit is linked in both directions, so a visit lookup can return its patient, as
        // checked in lookups.
        final Patient patient = new Patient();
        patient.setPatientId("P-1");
        final Visit visit = new Visit();
        visit.setVisitId("V-1");
        visit.setPatient(patient);
        patient.getVisits().add(visit);
        // The patient is added before the server starts and before the connection points at it.
        server.addPatient(patient);
        ServerConnectionUtil.createOrUpdateConnection(ServerTestSupport.config(server.start(), null, null));
        ServiceLookup.add(services);
    }

    @AfterEach
    void tearDown() {
        // Reverse of setUp: the services leave the lookup before the connection is cleared and the
        // server stops.
        ServiceLookup.remove(services);
        ServerConnectionUtil.clearServerConnections();
        server.stop();
    }

    @Test
    void lookups() throws Exception {
        assertEquals("P-1", patient("P-1").get().getPatientId());
        // Unknown and empty ids both succeed with an empty Optional rather than failing.
        assertFalse(patient("P-2").isPresent(), "not found");
        assertFalse(patient("").isPresent(), "empty id");

        assertEquals("P-1", visit("V-1").get().getPatient().getPatientId());
        assertFalse(visit("V-2").isPresent(), "not found");
        assertFalse(visit("").isPresent(), "empty id");
    }

    private Optional<Patient> patient(final String id) throws Exception {
        final PdqByPatientIdService service = new PdqByPatientIdService();
        service.setPatientId(id);
        assertEquals(Worker.State.SUCCEEDED, run(service));
        // A JavaFX Service may only be read on the FX application thread, so getValue goes through
        // FxToolkit.call.
        return FxToolkit.call(service::getValue);
    }

    private Optional<Visit> visit(final String id) throws Exception {
        final PdqByVisitIdService service = new PdqByVisitIdService();
        service.setVisitId(id);
        assertEquals(Worker.State.SUCCEEDED, run(service));
        return FxToolkit.call(service::getValue);
    }
}

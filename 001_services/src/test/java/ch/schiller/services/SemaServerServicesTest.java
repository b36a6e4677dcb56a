package ch.schiller.services;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.ecg.pdms.dto.v1.PatientItemDTO;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.semaserver.standin.DataServer;
import ch.schiller.semaserver.util.ServerConnectionUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Queries of patients, visits, recordings and time, and the export of a file, against the data server. */
class SemaServerServicesTest {

    private final DataServer server = new DataServer();
    private final SemaServerServices services = new SemaServerServices();

    /** Patient P-1 with visit V-1 holding a recording of the job id. */
    static Patient patient(final long jobId) {
        // Each link is set both ways: the visit points to the patient and sits in its visit list,
        // and the recording does the same with the visit. The recording id is "R-" plus the job
        // id, so job 7 gives "R-7".
        final Patient patient = new Patient();
        patient.setPatientId("P-1");
        patient.setLastname("Muster");
        patient.setBirthDate(LocalDate.of(1970, 5, 1));
        final Visit visit = new Visit();
        visit.setVisitId("V-1");
        visit.setPatient(patient);
        patient.getVisits().add(visit);
        final Recording recording = new Recording();
        recording.setId("R-" + jobId);
        recording.setJobId(jobId);
        recording.setVisit(visit);
        visit.getRecordings().add(recording);
        return patient;
    }

    @BeforeEach
    void setUp() throws Exception {
        ServerConnectionUtil.createOrUpdateConnection(ServerTestSupport.config(server.start(), null, null));
    }

    @AfterEach
    void tearDown() {
        ServerConnectionUtil.clearServerConnections();
        server.stop();
    }

    @Test
    void queriesAndExport(@TempDir final Path folder) throws Exception {
        final Patient patient = patient(1);
        final Recording recording = patient.getVisits().get(0).getRecordings().get(0);
        server.addPatient(patient);
        server.addRecording(recording);
        // A fixed time in Zurich, far from the local clock, so a returned time can only match if
        // it came from the server.
        final ZonedDateTime serverTime = ZonedDateTime.of(2030, 1, 2, 3, 4, 5, 0, ZoneId.of("Europe/Zurich"));
        server.setDateTime(serverTime);

        assertEquals("Muster", services.getPatientByPatientId("P-1").getLastname());
        assertEquals("P-1", services.getVisitByVisitId("V-1").getPatient().getPatientId());
        assertEquals("R-1", services.getRecordingByJobId(1).getId());
        assertEquals(ZoneId.of("Europe/Zurich"), services.getServerTimeZone());
        // Allows up to 60 seconds between the set time and the one returned, rather than demanding
        // an exact match.
        assertTrue(Duration.between(serverTime, services.getServerDateTime()).abs().toSeconds() < 60);

        final Path file = Files.write(folder.resolve("rec.sema3"), new byte[] {1, 2, 3});
        // The item built from the recording carries the patient and visit ids, which the server
        // keeps with the uploaded bytes.
        services.doExport(new PatientItemDTO(recording), file);
        final DataServer.Export export = server.getExports().get(0);
        assertEquals("P-1", export.patientItem().getPatientId());
        assertEquals("V-1", export.patientItem().getVisitId());
        assertArrayEquals(new byte[] {1, 2, 3}, export.content());
    }

    @Test
    void recordingByJobIdIsUnique() {
        server.addRecording(patient(7).getVisits().get(0).getRecordings().get(0));
        // Job id 8 is added twice from two patient() calls, giving two recordings with the same id
        // and job id.
        server.addRecording(patient(8).getVisits().get(0).getRecordings().get(0));
        server.addRecording(patient(8).getVisits().get(0).getRecordings().get(0));
        assertEquals("R-7", services.getRecordingByJobId(7).getId());
        assertNull(services.getRecordingByJobId(9), "none");
        // Two matches for one job id throw IllegalStateException, while no match gives null.
        assertThrows(IllegalStateException.class, () -> services.getRecordingByJobId(8), "several");
    }

    @Test
    void timeIsNullWhileUnreachable() {
        // The connection from setUp stays configured but nothing answers, and both time queries
        // give null instead of throwing.
        server.stop();
        assertNull(services.getServerDateTime());
        assertNull(services.getServerTimeZone());
    }
}

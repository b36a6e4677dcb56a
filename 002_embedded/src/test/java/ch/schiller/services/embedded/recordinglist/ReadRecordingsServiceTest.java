/*
 * Stores five patients, each with one visit and one recording, in the embedded database and runs
 * ReadRecordingsService with a quick filter to check which recordings it returns. It then checks
 * how each ERecordingListSort comparator orders the filtered entries. store builds and saves the
 * linked graph, read waits on the test thread until the service ends, and tearDown empties the
 * shared database after each test.
 */
package ch.schiller.services.embedded.recordinglist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.schiller.ecg.pdms.model.ERecordingSyncState;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.japi.persistence.embedded.EmbeddedDatabase;
import ch.schiller.services.FxToolkit;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The stored recordings matching the quick filter, sorted by each field of the list. */
class ReadRecordingsServiceTest {

    @AfterEach
    void tearDown() {
        // EmbeddedDatabase is static, so without this the patients stored here would still be
        // there for the next test.
        EmbeddedDatabase.clear();
    }

    /**
     * Builds one patient holding one visit holding one recording, linked in both directions, and
     * gives the patient and the recording the same id; daysAgo counts back from now, so a larger
     * value means an earlier start.
     */
    private static void store(final String id, final String patientId, final String lastname, final String firstname,
                              final String visitId, final int daysAgo, final ERecordingSyncState synced) {
        final Patient patient = new Patient();
        patient.setId(id);
        patient.setPatientId(patientId);
        patient.setLastname(lastname);
        patient.setFirstname(firstname);
        final Visit visit = new Visit();
        visit.setVisitId(visitId);
        visit.setPatient(patient);
        patient.getVisits().add(visit);
        final Recording recording = new Recording();
        recording.setId(id);
        recording.setStartTime(ZonedDateTime.now().minusDays(daysAgo));
        recording.setSynced(synced);
        recording.setVisit(visit);
        visit.getRecordings().add(recording);
        // Only the patient is stored; the visit and the recording are expected to reach the
        // database through its links.
        EmbeddedDatabase.PATIENTS.store(patient);
    }

    /** Runs the service with the filter and returns its value (the service is held until then). */
    private static List<RecordingListEntry> read(final String quickFilter) throws Exception {
        // Carries the end of the run from the FX callbacks back to the test thread.
        final CompletableFuture<Void> done = new CompletableFuture<>();
        final ReadRecordingsService service = new ReadRecordingsService();
        service.quickFilterProperty().set(quickFilter);
        // The handlers are attached before start, inside the same FX task, so neither a quick
        // success nor a quick failure can be missed.
        FxToolkit.run(() -> {
            service.setOnSucceeded(e -> done.complete(null));
            service.setOnFailed(e -> done.completeExceptionally(service.getException()));
            service.start();
        });
        // A failed run is rethrown here as an ExecutionException, and a run that never ends fails
        // after 30 seconds.
        done.get(30, TimeUnit.SECONDS);
        return FxToolkit.call(service::getValue);
    }

    private static List<String> ids(final List<RecordingListEntry> entries) {
        return entries.stream().map(e -> e.getRecording().getId()).collect(Collectors.toList());
    }

    @Test
    void listsTheRecordingsMatchingTheQuickFilterSortedByEachField() throws Exception {
        // each of R1 to R4 starts with "Mu" in another field; R5 has it inside its last name only
        store("R1", "P-3", "Muster", "Eva", "V-2", 5, ERecordingSyncState.Synced);
        store("R2", "P-1", "Abt", "Murat", "V-5", 3, ERecordingSyncState.SyncFailed);
        store("R3", "P-5", "Berg", "Ida", "Mu-3", 1, null);
        store("R4", "Mu-4", "Cole", "Ann", "V-4", 4, ERecordingSyncState.NotSynced);
        store("R5", "P-2", "DeMuth", "Zoe", "V-1", 2, ERecordingSyncState.Synced);

        // A null filter and a blank filter both return all five recordings.
        assertEquals(List.of("R1", "R2", "R3", "R4", "R5"), ids(read(null)));
        assertEquals(List.of("R1", "R2", "R3", "R4", "R5"), ids(read(" ")));
        // R5 has "Mu" only in the middle of DeMuth, so only field values that start with the
        // filter match.
        final List<RecordingListEntry> entries = read("Mu");
        assertEquals(List.of("R1", "R2", "R3", "R4"), ids(entries));

        // Worked orders: PID has Mu-4 before P-1, P-3 and P-5; VID has Mu-3 before V-2, V-4 and
        // V-5; DateTime puts 5, 4, 3 and 1 days ago in that order, oldest first; SyncState puts
        // null, then NotSynced, Synced and SyncFailed.
        final Map<ERecordingListSort, List<String>> expected = Map.of(
                ERecordingListSort.PID, List.of("R4", "R2", "R1", "R3"),
                ERecordingListSort.VID, List.of("R3", "R1", "R4", "R2"),
                ERecordingListSort.LastName, List.of("R2", "R3", "R4", "R1"),
                ERecordingListSort.DateTime, List.of("R1", "R4", "R2", "R3"),
                ERecordingListSort.SyncState, List.of("R3", "R4", "R1", "R2"));
        // A constant without an entry here gets a null expected list and fails, so the map must
        // cover every sort.
        for (final ERecordingListSort sort : ERecordingListSort.values()) {
            // Each sort works on a copy, so every comparator starts from the service's order.
            final List<RecordingListEntry> sorted = new ArrayList<>(entries);
            sorted.sort(sort.getComparator());
            assertEquals(expected.get(sort), ids(sorted), sort.name());
        }
    }
}

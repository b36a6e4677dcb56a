package ch.schiller.services;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.model.AuditMessage;
import ch.schiller.ecg.pdms.model.AuditMessageFactory;
import ch.schiller.ecg.pdms.model.EFileFormat;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.RecordingFile;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.japi.persistence.embedded.EmbeddedAuditMessageService;
import ch.schiller.japi.persistence.embedded.EmbeddedDatabase;
import ch.schiller.japi.persistence.embedded.EmbeddedPatientService;
import ch.schiller.japi.persistence.embedded.EmbeddedRecordingService;
import ch.schiller.japi.persistence.embedded.EmbeddedStorageManager;
import ch.schiller.persistence.spi.criteria.Query;
import ch.schiller.services.messaging.MessageService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** What the local store tests share: the store's services registered as the application does, stored recordings. */
public final class StoreTestSupport {

    private StoreTestSupport() {
    }

    /** Registers the local store with its recording files in the folder, the audit factory and the message service. */
    public static List<Object> registerLocalStore(final Path folder) {
        // A mutable list so the caller can add services and pass them all to unregister; recording
        // files are kept in the folder.
        final List<Object> services = new ArrayList<>(List.of(new EmbeddedRecordingService(), new EmbeddedPatientService(),
                new EmbeddedAuditMessageService(), new EmbeddedStorageManager(folder), new AuditMessageFactory("DEV-1"),
                new MessageService(), new SemaServerServices()));
        // unregister removes exactly these objects again.
        services.forEach(ServiceLookup::add);
        return services;
    }

    public static void unregister(final List<Object> services) {
        services.forEach(ServiceLookup::remove);
        // The embedded data outlives the service objects, so it must be cleared for later tests to
        // start empty.
        EmbeddedDatabase.clear();
    }

    /**
     * Stores patient P-id with one visit holding a recording id-i started daysAgo[i] days ago, each with a SEMA3 file
     * id-i.sema3 of three bytes in the folder.
     */
    public static Patient storePatient(final String id, final Path folder, final int... daysAgo) throws IOException {
        final Patient patient = new Patient();
        patient.setId(id);
        patient.setPatientId("P-" + id);
        final Visit visit = new Visit();
        // Ids derive from the argument: "a" gives visit a-visit and recordings a-0, a-1 with files
        // a-0.sema3, a-1.sema3.
        visit.setId(id + "-visit");
        visit.setPatient(patient);
        patient.getVisits().add(visit);
        for (int i = 0; i < daysAgo.length; i++) {
            final Recording recording = new Recording();
            recording.setId(id + "-" + i);
            // Relative to now, so tests of age limits hold whenever they run.
            recording.setStartTime(ZonedDateTime.now().minusDays(daysAgo[i]));
            recording.setVisit(visit);
            final RecordingFile file = new RecordingFile();
            file.setFilename(recording.getId() + ".sema3");
            file.setFileFormat(EFileFormat.SEMA3);
            recording.getRecordingFiles().add(file);
            // The file on disk carries the RecordingFile's name; its three bytes are mere content.
            Files.write(folder.resolve(file.getFilename()), new byte[] {1, 2, 3});
            visit.getRecordings().add(recording);
        }
        // Only the patient is stored directly; the visit and recordings go in as part of it.
        EmbeddedDatabase.PATIENTS.store(patient);
        return patient;
    }

    /** The ids of the stored recordings. */
    public static List<String> recordingIds() {
        // Reads through a fresh service, which sees the same embedded data as the registered one.
        return new EmbeddedRecordingService().getRecordingList(new Query<>(Recording.class, null)).stream()
                .map(Recording::getId).collect(Collectors.toList());
    }

    /** The stored audit messages as "operation objectId". */
    public static List<String> auditMessages() {
        // Joined into plain strings so tests compare lists of text instead of messages.
        return new EmbeddedAuditMessageService().getAuditMessageList(new Query<>(AuditMessage.class, null)).stream()
                .map(m -> m.getObjectOperation() + " " + m.getObjectId()).collect(Collectors.toList());
    }
}

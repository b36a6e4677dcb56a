// Stand-in for the maker's local database (ch.schiller.japi.persistence.embedded.EmbeddedRecordingService): the
// recordings stored on the device, found in the visits of the stored patients.
package ch.schiller.japi.persistence.embedded;

import ch.schiller.commons.service.EServiceType;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.RecordingFile;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.persistence.spi.IRecordingService;
import ch.schiller.persistence.spi.criteria.Field;
import ch.schiller.persistence.spi.criteria.Query;
import ch.schiller.persistence.spi.criteria.SimpleCondition;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

public class EmbeddedRecordingService implements IRecordingService {

    @Override
    public EServiceType getServiceType() {
        return EServiceType.Local;
    }

    @Override
    public List<Recording> getRecordingList(final Query<Recording> query) {
        return EmbeddedDatabase.PATIENTS.select(query,
                patient -> patient.getVisits().stream().flatMap(visit -> visit.getRecordings().stream()));
    }

    @Override
    public Recording getRecording(final String id) {
        return getRecordingList(new Query<>(Recording.class, SimpleCondition.equals(new Field<>(null, Recording.class, "id"), id)))
                .stream().findFirst().orElse(null);
    }

    @Override
    public void updateRecording(final Recording recording, final Collection<RecordingFile> addedFiles,
                                final Collection<RecordingFile> removedFiles) {
        final Recording stored = EmbeddedTable.copy(recording);
        if (removedFiles != null) {
            stored.getRecordingFiles().removeIf(file -> removedFiles.stream()
                    .anyMatch(removed -> removed.getFilename().equals(file.getFilename())));
        }
        if (addedFiles != null) {
            stored.getRecordingFiles().addAll(EmbeddedTable.copy(List.copyOf(addedFiles)));
        }
        EmbeddedDatabase.PATIENTS.change(patients -> visits(patients).filter(visit -> visit.getRecordings().contains(recording))
                .forEach(visit -> {
                    stored.setVisit(visit);
                    visit.getRecordings().set(visit.getRecordings().indexOf(recording), stored);
                }));
    }

    @Override
    public void deleteRecording(final Recording recording) {
        EmbeddedDatabase.PATIENTS.change(patients -> visits(patients).forEach(visit -> visit.getRecordings().remove(recording)));
    }

    private static Stream<Visit> visits(final List<Patient> patients) {
        return patients.stream().flatMap(patient -> patient.getVisits().stream());
    }
}

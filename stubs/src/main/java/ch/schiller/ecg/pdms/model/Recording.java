// Stand-in for the maker's data model (ch.schiller.ecg.pdms.model.Recording): a stored recording of a visit.
package ch.schiller.ecg.pdms.model;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class Recording implements Serializable {

    /** The unique id of the stored entry. */
    private String id;
    /** The id of the order (work item) the recording was made for. */
    private Long jobId;
    private ERecordingType recordingType;
    private ZonedDateTime startTime;
    private Visit visit;
    private final List<RecordingFile> recordingFiles = new ArrayList<>();
    private ERecordingSyncState synced;
    private ERecordingPdfExportState pdfExported;
    private String visitCode;
    private String trialId;

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(final Long jobId) {
        this.jobId = jobId;
    }

    public ERecordingType getRecordingType() {
        return recordingType;
    }

    public void setRecordingType(final ERecordingType recordingType) {
        this.recordingType = recordingType;
    }

    public ZonedDateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(final ZonedDateTime startTime) {
        this.startTime = startTime;
    }

    public Visit getVisit() {
        return visit;
    }

    public void setVisit(final Visit visit) {
        this.visit = visit;
    }

    /** The live list of the recording's files. */
    public List<RecordingFile> getRecordingFiles() {
        return recordingFiles;
    }

    public List<RecordingFile> getRecordingFilesByFileFormat(final EFileFormat fileFormat) {
        return recordingFiles.stream().filter(f -> f.getFileFormat() == fileFormat).collect(Collectors.toList());
    }

    /** The first file of the format, null when there is none. */
    public RecordingFile getSingleRecordingFileByFileFormat(final EFileFormat fileFormat) {
        return getRecordingFilesByFileFormat(fileFormat).stream().findFirst().orElse(null);
    }

    public ERecordingSyncState getSynced() {
        return synced;
    }

    public void setSynced(final ERecordingSyncState synced) {
        this.synced = synced;
    }

    public ERecordingPdfExportState getPdfExported() {
        return pdfExported;
    }

    public void setPdfExported(final ERecordingPdfExportState pdfExported) {
        this.pdfExported = pdfExported;
    }

    public String getVisitCode() {
        return visitCode;
    }

    public void setVisitCode(final String visitCode) {
        this.visitCode = visitCode;
    }

    public String getTrialId() {
        return trialId;
    }

    public void setTrialId(final String trialId) {
        this.trialId = trialId;
    }

    /** Recordings are the same stored entry when their ids are equal, as entities of a database. */
    @Override
    public boolean equals(final Object obj) {
        return obj instanceof Recording && id != null && id.equals(((Recording) obj).id) || this == obj;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}

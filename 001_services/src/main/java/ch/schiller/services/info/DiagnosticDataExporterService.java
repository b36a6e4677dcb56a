/*
 * Runs DiagnosticDataExporter.export in the background through the JavaFX Service and Task
 * machinery. Each start creates a fresh task that copies the current target file, so the target
 * must be set before starting. Changing it later affects only the next run. On success the task's
 * value is the same path.
 */
package ch.schiller.services.info;

import java.nio.file.Path;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Allows to export all collected device information onto the given target file.
 */
public final class DiagnosticDataExporterService extends Service<Path> {

    /**
     * Null until set, and read only when a task is created.
     */
    private final ObjectProperty<Path> targetFileProperty = new SimpleObjectProperty<>();


    public ObjectProperty<Path> targetFileProperty() {
        return targetFileProperty;
    }

    public void setTargetFile(Path targetFile) {
        targetFileProperty.set(targetFile);
    }

    public Path getTargetFile() {
        return targetFileProperty.get();
    }

    @Override
    protected Task<Path> createTask() {
        // The path is copied into the task now, so later property changes do not affect a run
        // already in progress. A null path makes the task fail once export dereferences it.
        return new DiagnosticDataExporterTask(getTargetFile());
    }

    /**
     * The task to export the data.
     */
    private static final class DiagnosticDataExporterTask extends Task<Path> {

        private final Path targetFile;

        public DiagnosticDataExporterTask(Path targetFile) {
            this.targetFile = targetFile;
        }

        @Override
        protected Path call() throws Exception {
            DiagnosticDataExporter exporter = new DiagnosticDataExporter();
            // Any IOException from export propagates out of call, so the service ends in the
            // failed state.
            exporter.export(targetFile);
            // Returning the input path lets listeners take the written file from the service's
            // value.
            return targetFile;
        }
    }
}

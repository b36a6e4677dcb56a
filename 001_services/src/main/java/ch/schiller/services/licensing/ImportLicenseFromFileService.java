/*
 * Runs a license file import in the background by passing the file path from the licenseFile
 * property to the registered license service. createTask copies the path into a new task each time
 * the service starts, so changing the property later affects only later runs. Any exception from
 * the import propagates out of call and marks the task as failed.
 */
package ch.schiller.services.licensing;

import ch.schiller.commons.I18N;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.persistence.spi.ILicenseService;

import java.nio.file.Path;
import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class ImportLicenseFromFileService extends Service<Void> {

    private final ObjectProperty<Path> licenseFile = new SimpleObjectProperty<>();

    public ObjectProperty<Path> licenseFileProperty() {
        return licenseFile;
    }

    public void setLicenseFile(Path licenseFile) {
        this.licenseFile.set(licenseFile);
    }

    public Path getLicenseFile() {
        return licenseFile.get();
    }

    @Override
    protected Task<Void> createTask() {
        // Called on each start; if no path has been set, the task constructor throws.
        return new ImportLicenseFromFileTask(licenseFile.get());
    }

    private static final class ImportLicenseFromFileTask extends Task<Void> {

        private final Path licenseFile;

        public ImportLicenseFromFileTask(Path licenseFile) {
            this.licenseFile = Objects.requireNonNull(licenseFile);
            updateTitle(I18N.translate(ImportLicenseFromFileTask.class, "ImportLicenseFromFileTask.Title"));
        }

        @Override
        protected Void call() throws Exception {
            updateMessage(I18N.translate(ImportLicenseFromFileTask.class, "ImportLicenseFromFileTask.Message"));
            // The license service is looked up when the task runs, not when it is created.
            final ILicenseService service = ServiceLookup.lookup(ILicenseService.class);
            service.importLicenseFile(licenseFile);
            return null;
        }
    }
}

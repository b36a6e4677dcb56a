/*
 * Stands in for a real license service by answering every option query with one fixed flag chosen
 * at construction, while loading, releasing, key entry and file import do nothing.
 */
package ch.schiller.services.licensing;

import ch.schiller.license.model.EOption;
import ch.schiller.persistence.spi.ILicenseService;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.EnumSet;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public final class DummyLicenser implements ILicenseService {

    /**
     * The single property handed out for every option, so all listeners observe the same value.
     */
    private final BooleanProperty result;

    public DummyLicenser(boolean result) {
        this.result = new SimpleBooleanProperty(result);
    }

    @Override
    public void loadLicense() {
    }

    @Override
    public ReadOnlyBooleanProperty optionProperty(EOption option) {
        return result;
    }

    @Override
    public boolean hasOption(EOption option) {
        return result.get();
    }

    @Override
    public Set<EOption> getOptions() {
        // Reports every option constant as available, whatever the fixed flag says.
        return EnumSet.allOf(EOption.class);
    }

    @Override
    public void releaseLicense() {
    }

    @Override
    public LocalDate getExpirationDate() {
        // No expiry is modelled, so callers get null.
        return null;
    }

    @Override
    public boolean isTrialLicense() {
        return false;
    }

    @Override
    public void setLicenseKey(String licenseKey) {}

    @Override
    public void importLicenseFile(Path licenseFile) {}
}

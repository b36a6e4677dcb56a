// Stand-in for the maker's persistence SPI (ch.schiller.persistence.spi.ILicenseService): the device's licence and the
// options it grants.
package ch.schiller.persistence.spi;

import ch.schiller.license.model.EOption;
import ch.schiller.licensing.simple.exception.LicenseException;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Set;

import javafx.beans.property.ReadOnlyBooleanProperty;

public interface ILicenseService {

    void loadLicense() throws LicenseException;

    ReadOnlyBooleanProperty optionProperty(EOption option);

    boolean hasOption(EOption option);

    /** The options the service knows, granted or not. */
    Set<EOption> getOptions();

    void releaseLicense();

    LocalDate getExpirationDate();

    boolean isTrialLicense();

    /** Stores the key (null removes it). */
    void setLicenseKey(String licenseKey) throws LicenseException;

    void importLicenseFile(Path licenseFile) throws LicenseException;
}

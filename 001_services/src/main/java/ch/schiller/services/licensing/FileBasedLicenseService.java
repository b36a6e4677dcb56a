/*
 * Keeps the current license in memory and persists its key as an XML file at a fixed path. The key
 * reaches the file in three ways: loadLicense reads the existing file, setLicenseKey writes or
 * deletes it, and importLicenseFile checks another file against the device before passing its key
 * to setLicenseKey. Option queries go through the injected mapper to the license's option ids.
 * Observable option properties are created on first request and kept in a map, and each change of
 * license refreshes every property already handed out.
 */
package ch.schiller.services.licensing;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.deviceinfo.IDeviceInfo;
import ch.schiller.deviceinfo.ISerialNumber;
import ch.schiller.license.model.EOption;
import ch.schiller.license.model.ILicenseOption;
import ch.schiller.licensing.simple.DefaultLicense;
import ch.schiller.licensing.simple.EmptyLicense;
import ch.schiller.licensing.simple.ILicense;
import ch.schiller.licensing.simple.entity.LicenseKey;
import ch.schiller.licensing.simple.exception.LicenseException;
import ch.schiller.persistence.spi.ILicenseService;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import javax.annotation.Nonnull;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileBasedLicenseService implements ILicenseService {

    private static final Logger LOG = LoggerFactory.getLogger(FileBasedLicenseService.class);
    /**
     * Shared placeholder used until a key has been loaded and again after the key is removed; it
     * keeps the license field from ever being null.
     */
    private static final ILicense EMPTY_LICENSE = new EmptyLicense(null, null);

    /**
     * Only holds properties that callers have already requested through optionProperty;
     * updateOptionProperties refreshes just these.
     */
    private final Map<EOption, BooleanProperty> licenseOptionsPropertiesMap = new EnumMap<>(EOption.class);
    /**
     * Translates an option into the license's option id; a null result means the option cannot be
     * licensed at all.
     */
    private final Function<EOption, ILicenseOption> optionMapper;
    private final Path licenseFile;
    @Nonnull
    private ILicense license = EMPTY_LICENSE;

    public FileBasedLicenseService(Path licenseFile, Function<EOption, ILicenseOption> optionMapper) {
        this.licenseFile = Objects.requireNonNull(licenseFile);
        this.optionMapper = Objects.requireNonNull(optionMapper);
    }

    @Override
    public void loadLicense() throws LicenseException {
        // A missing or unreadable file yields null; the current license is then kept as it is, not
        // reset.
        final LicenseKey key = loadLicenseKey(licenseFile);
        if (key != null) {
            // Separate hook so a subclass can supply a different license implementation for the
            // stored key.
            license = createLicense(key.getApplicationId(), key.getHostId(), key.getKey());
        }
        // Runs even when no key was found, so the cached properties match whatever license is now
        // current.
        updateOptionProperties();
    }

    protected ILicense createLicense(final String applicationId, final String hostId, final String key) throws LicenseException {
        return new DefaultLicense(applicationId, hostId, key);
    }

    @Override
    public ReadOnlyBooleanProperty optionProperty(EOption option) {
        BooleanProperty optionProperty = licenseOptionsPropertiesMap.get(option);
        // On the first request the property is seeded from the current license and cached, so
        // later calls return the same instance and see later updates.
        if (optionProperty == null) {
            optionProperty = new SimpleBooleanProperty(hasOption(option));
            licenseOptionsPropertiesMap.put(option, optionProperty);
        }
        return optionProperty;
    }

    @Override
    public boolean hasOption(EOption option) {
        final ILicenseOption licenseOption = optionMapper.apply(option);
        // Unmappable options are always false; otherwise the license decides using the mapped id.
        return licenseOption != null ? license.getOption(licenseOption.getId()) : false;
    }

    @Override
    public Set<EOption> getOptions() {
        // Lists the options the mapper can translate, whether or not the current license grants
        // them.
        return Stream.of(EOption.values())
                .filter(option -> optionMapper.apply(option) != null)
                .collect(Collectors.toSet());
    }

    @Override
    public void releaseLicense() {
    }

    private LicenseKey loadLicenseKey(Path licenseKeyFile) {
        // A file that does not exist is the normal "no license" case, so it returns null without
        // logging.
        if (Files.notExists(licenseKeyFile)) {
            return null;
        }

        try {
            return unmarshal(licenseKeyFile);
        } catch (IOException ex) {
            // unmarshal wraps read and XML parse failures as IOException, so a corrupt file is
            // logged and treated like a missing one.
            LOG.warn("Error while loading license key file", ex);
            return null;
        }
    }

    @Override
    public void setLicenseKey(final String licenseKey) throws LicenseException {
        try {
            if (licenseKey != null) {
                // store the key
                final ISerialNumber serialNumber = lookupDeviceInfo().getSerialNumber();
                // The key is bound to this device's application id and serial number, and dashes
                // are dropped, so "ABCD-EFGH" is stored as "ABCDEFGH". A device without a serial
                // number stores a null host id.
                final LicenseKey key = new LicenseKey(lookupDeviceInfo().getApplicationId(), serialNumber != null ? serialNumber.getAsString() : null, licenseKey.replaceAll("-", ""));
                // The license is built before anything is written, so if building it throws, the
                // file stays untouched.
                DefaultLicense jolLicense = new DefaultLicense(key.getApplicationId(), key.getHostId(), key.getKey());

                marshal(key, licenseFile);
                // Assigned only after the file write succeeds, so a failed write keeps the
                // previous license.
                this.license = jolLicense;
            } else {
                // delete the file
                Files.deleteIfExists(licenseFile);
                this.license = EMPTY_LICENSE;
            }
            // Reached only on success; an IOException skips it and is rethrown as a
            // LicenseException.
            updateOptionProperties();
        } catch (IOException ex) {
            throw new LicenseException("Error while storing license key", ex);
        }
    }

    @Override
    public void importLicenseFile(Path licenseFile) throws LicenseException {
        // The parameter shadows the field: this file is only read here, and setLicenseKey below
        // writes the key to the service's own file.
        final LicenseKey importedLicense = loadLicenseKey(licenseFile);
        if (importedLicense == null) {
            throw new LicenseException(String.format("License key file %s could not be loaded", licenseFile));
        }
        // Each lookup fetches the device info again, and a missing device info service raises a
        // LicenseException.
        if (!Objects.equals(importedLicense.getApplicationId(), lookupDeviceInfo().getApplicationId())) {
            throw new LicenseException(String.format("License file has invalid application id %s (expected %s)", importedLicense.getApplicationId(), lookupDeviceInfo().getApplicationId()));
        }
        final ISerialNumber deviceSerialNbr = lookupDeviceInfo().getSerialNumber();
        // The file's host id must equal the device serial as a string; with no serial, only a null
        // host id matches.
        if (!Objects.equals(importedLicense.getHostId(), deviceSerialNbr != null ? deviceSerialNbr.getAsString() : null)) {
            throw new LicenseException(String.format("License file has invalid S/N %s (expected %s)", importedLicense.getHostId(), lookupDeviceInfo().getSerialNumber()));
        }

        // The key is stored again through setLicenseKey, which strips dashes, rebuilds the
        // license, writes the configured file and refreshes the properties.
        setLicenseKey(importedLicense.getKey());
    }

    protected void updateOptionProperties() {
        // Setting a property only notifies its listeners when the value actually changes.
        licenseOptionsPropertiesMap.entrySet().forEach(entry -> entry.getValue().set(hasOption(entry.getKey())));
    }

    private IDeviceInfo lookupDeviceInfo() throws LicenseException {
        return ServiceLookup.lookupOptional(IDeviceInfo.class)
                .orElseThrow(() -> new LicenseException("Error while reading device information"));
    }

    private void marshal(final LicenseKey key, Path file) throws IOException {
        try (final BufferedWriter writer = Files.newBufferedWriter(file)) {
            final JAXBContext context = JAXBContext.newInstance(LicenseKey.class);
            final Marshaller marshaller = context.createMarshaller();
            // Pretty-prints the XML so the stored key file stays readable.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            marshaller.marshal(key, writer);
        } catch (JAXBException e) {
            throw new IOException("Error marshalling LicenseKey", e);
        }

    }

    public LicenseKey unmarshal(Path file) throws IOException {
        try (final Reader reader = Files.newBufferedReader(file)) {
            JAXBContext context = JAXBContext.newInstance(LicenseKey.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            // no DTDs or external entities in imported license files
            XMLInputFactory inputFactory = XMLInputFactory.newFactory();
            // Turning off DTD support and external entities keeps the parser from expanding
            // entities defined inside an imported file.
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader xmlReader = inputFactory.createXMLStreamReader(reader);
            // The cast assumes the document's root maps to LicenseKey; any other root ends in a
            // ClassCastException that is not converted to IOException.
            LicenseKey key = (LicenseKey) unmarshaller.unmarshal(xmlReader);
            return key;
        } catch (JAXBException | XMLStreamException e) {
            throw new IOException("Error unmarshalling LicenseKey", e);
        }
    }

    @Override
    public LocalDate getExpirationDate() {
        // Delegates to the current license, including the empty placeholder when no key is
        // present.
        return license.getExpirationDate();
    }

    @Override
    public boolean isTrialLicense() {
        return license.isTrial();
    }

}

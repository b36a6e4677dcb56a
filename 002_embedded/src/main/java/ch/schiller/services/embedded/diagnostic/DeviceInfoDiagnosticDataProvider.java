/*
 * Looks up the device info collector, gathers its DTO, marshals it to an XML string and writes it
 * as UTF-8 to device_info.xml in the target directory. It returns the single written path. The
 * collection and marshalling happen synchronously within exportData.
 */
package ch.schiller.services.embedded.diagnostic;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.dto.DTOMarshaller;
import ch.schiller.services.info.DeviceInfoDTO;
import ch.schiller.services.info.IDeviceInfoCollector;
import ch.schiller.services.info.IDiagnosticDataProvider;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adaptor which exports the collected Device Info as XML file.
 */
public final class DeviceInfoDiagnosticDataProvider implements IDiagnosticDataProvider {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceInfoDiagnosticDataProvider.class);

    private static final String FILENAME = "device_info.xml"; //NON-NLS
    private static final String ENCODING = "UTF-8"; //NON-NLS

    @Override
    public Set<Path> exportData(Path targetDirectory) throws IOException {
        LOG.info("Start export device info to diagnostic file");
        Path targetFile = targetDirectory.resolve(FILENAME);
        // Encodes explicitly as UTF-8 rather than the platform default, so the bytes are the same
        // on any platform.
        Files.write(targetFile, getDeviceInfoAsXmlString().getBytes(Charset.forName(ENCODING)));
        return Collections.singleton(targetFile);
    }

    private String getDeviceInfoAsXmlString() {
        // The collector is looked up on every export rather than kept in a field, so a service
        // registered after construction is still found.
        IDeviceInfoCollector infoCollector = ServiceLookup.lookup(IDeviceInfoCollector.class);
        DeviceInfoDTO collectInfo = infoCollector.collectInfo();
        return DTOMarshaller.marshal(collectInfo);
    }
}

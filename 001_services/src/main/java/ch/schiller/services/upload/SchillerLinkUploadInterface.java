/*
 * Connects the upload flow to the SchillerLink client. The IServerConnection registered in the
 * service lookup supplies the target info and reachability. Uploads wrap the recording in a
 * PatientItemDTO and pass it with the file path to SchillerLinkServices.doExport.
 */
package ch.schiller.services.upload;

import static ch.schiller.commons.lookup.ServiceLookup.lookup;
import static ch.schiller.commons.lookup.ServiceLookup.lookupOptional;

import ch.schiller.ecg.pdms.dto.v1.PatientItemDTO;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.schillerlink.client.SchillerLinkServices;
import ch.schiller.semaserver.util.IServerConnection;
import ch.schiller.semaserver.util.exception.WebServiceException;

import java.io.IOException;
import java.nio.file.Path;

public final class SchillerLinkUploadInterface implements IUploadInterface {
    @Override
    public String getTargetInfo() {
        final String serverInfo = lookupOptional(IServerConnection.class).map(IServerConnection::getServerConnectionConfig)
                .map(c -> String.format("%s://%s:%d/%s", c.getProtocol(), c.getHost(), c.getPort(), c.getServer())).orElse("");
        return String.format("%s (%s)", getClass().getSimpleName(), serverInfo);
    }

    @Override
    public boolean isServerAvailable() {
        // Reports unavailable when no IServerConnection is registered.
        return lookupOptional(IServerConnection.class).map(IServerConnection::isServerReachable).orElse(false);
    }
    @Override
    public boolean isReUploadAllowed() {
        //Reupload is allowed for SchillerLink
        return true;
    }

    @Override
    public void uploadRecording(Recording recording, Path recordingFile) {
        try {
            final PatientItemDTO patientItemDTO = new PatientItemDTO(recording);
            lookup(SchillerLinkServices.class).doExport(patientItemDTO, recordingFile);
        } catch (WebServiceException | IOException ex) {
            // Web-service and I/O failures both become an UploadException that keeps the cause,
            // and RecordingUploader turns it into the SyncFailed state. No already-exists case is
            // told apart here.
            throw new UploadException("Error uploading recording file " + recordingFile.toString(), ex);
        }


    }
}

/*
 * Uploads recordings to the server through SemaServerServices, using the registered
 * IServerConnection for target info and reachability. Unlike the SchillerLink variant, it
 * separates a server answer saying the recording already exists from other failures, so the caller
 * can treat it as already synced.
 */
package ch.schiller.services.upload;

import static ch.schiller.commons.lookup.ServiceLookup.lookup;
import static ch.schiller.commons.lookup.ServiceLookup.lookupOptional;

import ch.schiller.ecg.pdms.dto.v1.PatientItemDTO;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.semaserver.util.IServerConnection;
import ch.schiller.semaserver.util.exception.WebServiceException;
import ch.schiller.services.SemaServerServices;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

public final class SchillerServerUploadInterface implements IUploadInterface {

    @Override
    public String getTargetInfo() {
        // The parentheses stay empty when no IServerConnection is registered, e.g.
        // "SchillerServerUploadInterface ()".
        final String serverInfo = lookupOptional(IServerConnection.class).map(IServerConnection::getServerConnectionConfig)
                .map(c -> String.format("%s://%s:%d/%s", c.getProtocol(), c.getHost(), c.getPort(), c.getServer())).orElse("");
        return String.format("%s (%s)", getClass().getSimpleName(), serverInfo);
    }
    @Override
    public boolean isServerAvailable() {
        final Optional<IServerConnection> serverConnection = lookupOptional(IServerConnection.class);
        return serverConnection.map(IServerConnection::isServerReachable).orElse(false);
    }



    @Override
    public void uploadRecording(Recording recording, Path recordingFile) {
        try {
            final PatientItemDTO patientItemDTO = new PatientItemDTO(recording);
            lookup(SemaServerServices.class).doExport(patientItemDTO, recordingFile);
        } catch (IOException ex) {
            // I/O failures name the file path in the message and keep the cause.
            throw new UploadException("Error uploading recording file " + recordingFile.toString(), ex);
        } catch (WebServiceException ex) {
            // If the server reports that the recording already exists, throw this exception
            if (ex.getStatusCode() == 403 && ex.getMessage().contains("already exists")) {
                throw new RecordingAlreadyExistsException(ex.getMessage(), ex);
            }
            throw new UploadException(ex.getMessage(), ex);
        }
    }
}

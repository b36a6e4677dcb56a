/*
 * Builds request paths of the form rest/v1/<serial>/... against one base URI and exchanges JSON
 * with the server over a single RESTServerConnection. It fetches a license key, fetches the latest
 * performance test details and posts device information. The two read methods wrap the returned
 * value in an Optional, so a null result becomes empty. Every method turns a WebServiceException
 * into the unchecked EndTestServiceException, with the HTTP status code in its message.
 */
package ch.schiller.services.endtest;

import ch.schiller.deviceinfo.ISerialNumber;
import ch.schiller.semaserver.util.EDataMediaType;
import ch.schiller.semaserver.util.RESTServerConnection;
import ch.schiller.semaserver.util.exception.WebServiceException;
import ch.schiller.services.info.DeviceInfoDTO;

import java.net.URI;
import java.util.Optional;

/**
 * Defines the used methods to connect to the SEMA endtest server.
 */
public final class EndTestServerAPI {

    /**
     * Created once in the constructor and reused by all three requests, which pass only the path
     * after the base URI.
     */
    private final RESTServerConnection restConnection;

    public EndTestServerAPI(URI baseURL) {
        this.restConnection = new RESTServerConnection(baseURL, EDataMediaType.JSON);
    }

    public Optional<String> getLicenseKey(ISerialNumber serial, String applicationId) {
        try {
            // For serial "A1" and applicationId "X" the path is rest/v1/A1/license/X, and the body
            // is read as a plain String.
            return Optional.ofNullable(restConnection.getData(String.format("rest/v1/%s/license/%s", serial.getAsString(), applicationId), String.class));
        } catch (WebServiceException ex) {
            throw new EndTestServiceException(String.format("License key request failed with code %d", ex.getStatusCode()), ex);
        }
    }

    public Optional<PerformanceTestDetailsDTO> getLatestPerformanceTestDetails(ISerialNumber serial) {
        try {
            return Optional.ofNullable(restConnection.getData(String.format("rest/v1/%s/perftest/latest/details", serial.getAsString()), PerformanceTestDetailsDTO.class));
        } catch (WebServiceException ex) {
            throw new EndTestServiceException(String.format("Request for latest performance test failed with code %d", ex.getStatusCode()), ex);
        }
    }

    public void uploadDeviceInfo(DeviceInfoDTO deviceInfo) {
        try {
            // The serial comes from the DTO's Identification string rather than an ISerialNumber,
            // so an unset serial puts "null" into the path. The String response is discarded.
            restConnection.postData(String.format("rest/v1/%s/device_info", deviceInfo.getIdentification().getSerialNumber()), deviceInfo, String.class);
        } catch (WebServiceException ex) {
            throw new EndTestServiceException(String.format("Uploading device info failed with code %d", ex.getStatusCode()), ex);
        }
    }
}

package ch.schiller.services;

import ch.schiller.commons.Strings;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.deviceinfo.IDeviceInfo;
import ch.schiller.devicemanagement.model.Device;
import ch.schiller.ecg.pdms.dto.v1.PatientItemDTO;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.SimpleRecording;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.persistence.semaserver.SemaServerDateTimeService;
import ch.schiller.persistence.semaserver.SemaServerDeviceService;
import ch.schiller.persistence.semaserver.SemaServerPdqService;
import ch.schiller.persistence.semaserver.SemaServerRecordingService;
import ch.schiller.persistence.semaserver.storage.StorageWorkerInsert;
import ch.schiller.persistence.spi.criteria.Field;
import ch.schiller.persistence.spi.criteria.ICondition;
import ch.schiller.persistence.spi.criteria.Query;
import ch.schiller.persistence.spi.criteria.SimpleCondition;
import ch.schiller.persistence.spi.exceptions.PersistenceException;
import ch.schiller.services.spi.net.INetworkInterfaces;

import java.io.IOException;
import java.net.Inet4Address;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accessor class for sema server prepared services. It can be used for different purposes
 * like {@link #getPatientByPatientId(String)}
 */
public class SemaServerServices
{
	private static final Logger LOG = LoggerFactory.getLogger(SemaServerServices.class);

	public SemaServerServices()
	{
	}

	/**
	 * Queries the server in order to resolve patient information using the patientNumber. The visits
	 * and patient entries will be updated with this request.
	 *
	 * @param pid The patient number which will be searched for.
	 * @return Null or a patient matching the given id.
	 * @throws WebServiceCallAbortedException if the request was aborted
	 */
	public Patient getPatientByPatientId(String pid)
	{
		return new SemaServerPdqService().executePDQByPatientID(pid);
	}

	/**
	 * Queries the server in order to resolve patient information for the given visitID.
	 *
	 * @param vid The visit of the patient.
	 */
	public Visit getVisitByVisitId(String vid)
	{
		return new SemaServerPdqService().executePDQByVisitID(vid);
	}

	/**
	 * @param jobId The job id has to be unique among examinations and recordings.
	 * @return The recording with the given jobId or null if the recording was not found.
	 */
	public Recording getRecordingByJobId(long jobId)
	{
		// Only ids are requested in the list query; the full recording is loaded separately for a
		// single match.
		ICondition condition = SimpleCondition
				.equals(new Field<Long>(null, Recording.class, "jobId"), jobId);
		Query<Recording> query = new Query<>(Recording.class, condition);
		query.setResultFields(Arrays.asList(new Field<>(null, Recording.class, "id")));
		List<SimpleRecording> recordings = getRecordingList(query);
		if (recordings.isEmpty()) {
			return null;
		}
		// More than one hit violates the uniqueness rule for job ids and is reported instead of
		// picking one.
		if (recordings.size() == 1) {
			return new SemaServerRecordingService().getRecording(recordings.get(0).getId());
		}
		throw new IllegalStateException(
				"Several recordings for jobId " + jobId + " found. The jobId of a recording must be unique!");
	}

	/**
	 * Queries the list of recordings matching the given query from the server.
	 *
	 * @return list of recordings
	 */
	public List<SimpleRecording> getRecordingList(Query<Recording> query)
	{
		return new SemaServerRecordingService().getSimpleRecordingList(query);
	}

	/**
	 * @return The actual date time on the sema server. If there is a problem while reading the time <code>null</code> is returned.
	 */
	public ZonedDateTime getServerDateTime()
	{
		// Persistence failures are logged and mapped to null, so callers must treat null as "time
		// unknown".
		try {
			return new SemaServerDateTimeService().getServerDateTime();
		} catch (PersistenceException pe) {
			LOG.error("Error while getting time information from sema server", pe);
		}
		return null;
	}

	/**
	 * @return The actual time zone on the sema server. If there is a problem while reading the zone <code>null</code> is returned.
	 */
	public ZoneId getServerTimeZone()
	{
		// Same null-on-failure contract as the date time lookup.
		try {
			return new SemaServerDateTimeService().getServerTimeZone();
		} catch (PersistenceException pe) {
			LOG.error("Error while getting time information from sema server", pe);
		}
		return null;
	}

	/**
	 * Does the worker call which patient info and the file itself.
	 *
	 * @param patientItemDTO The PDQ-Info.
	 * @throws IOException if export-file cannot be read
	 */
	public void doExport(PatientItemDTO patientItemDTO, Path filePath) throws IOException
	{
		StorageWorkerInsert worker = new StorageWorkerInsert(patientItemDTO, filePath);
		// Runs the insert worker synchronously on the calling thread.
		worker.call();
	}

	/**
	 * Send a keepAlive signal to the sema server. The keep alive entry will be updated on the server.
	 */
	public void sendKeepAlive()
	{
		IDeviceInfo info = ServiceLookup.lookup(IDeviceInfo.class);
		// Missing serial or blank device id are reported as "N/A" so the server always gets a
		// value.
		String serialNumber = (info.getSerialNumber() != null) ? info.getSerialNumber().getAsString() : "N/A";
		String deviceId = Strings.isNotBlank(info.getDeviceId()) ? info.getDeviceId() : "N/A";
		// Builds a new device snapshot on every call, so changed addresses or ids reach the server
		// on the next keep alive.
		Device device = new Device(serialNumber, info.getApplicationId(), info.getVersion().getVersionId(), deviceId,
				getIpAddresses(), info.getDeviceModel(), info.getVersion().getVersionName());
		new SemaServerDeviceService().keepAlive(device);
	}

	private String getIpAddresses()
	{
		INetworkInterfaces
				interfaces = ServiceLookup.lookup(INetworkInterfaces.class);
		return interfaces.getNetworkInterfaces().stream()
				.map(i -> i.getIPv4Address().orElse(null))
				.filter(Objects::nonNull)
				.map(Inet4Address::getHostAddress)
				.collect(Collectors.joining(","));
	}
}

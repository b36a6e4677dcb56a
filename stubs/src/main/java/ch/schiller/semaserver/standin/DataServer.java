// Stand-in for the maker's data server (ch.schiller.semaserver.standin.DataServer): listens on a localhost port, keeps
// in memory what devices send (keep-alives, recording exports, device infos, work item states) and what a test seeds
// (patients with visits, recordings, work items, users with their logins, performance test details, date-time and
// zone, settings levels) and answers from that.
package ch.schiller.semaserver.standin;

import ch.schiller.devicemanagement.model.Device;
import ch.schiller.ecg.pdms.dto.v1.PatientItemDTO;
import ch.schiller.ecg.pdms.model.EWorkItemState;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.SimpleRecording;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.ecg.pdms.model.WorkItem;
import ch.schiller.persistence.spi.criteria.Query;
import ch.schiller.semaserver.util.impl.ServerConnection;
import ch.schiller.settings.model.ESettingLevel;
import ch.schiller.settings.model.SettingsMap;
import ch.schiller.standin.Bodies;
import ch.schiller.standin.StandInServer;
import ch.schiller.standin.StandInServer.Response;
import ch.schiller.usermanagement.dto.v1.UserDTO;
import ch.schiller.usermanagement.model.User;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The data server's operations answer POST requests below {@link #SERVER_PATH} whose body is the serialized argument
 * array (see ServerConnection.call); the end test part answers REST requests below {@link #REST_PATH} with XML
 * bodies. With users added, operations need the basic authorization of one of them.
 */
public class DataServer {

    public static final String SERVER_PATH = "/SemaServer";
    public static final String REST_PATH = "/rest/v1";

    /** A recording file with its patient information as a device exported it. */
    public record Export(PatientItemDTO patientItem, String fileName, byte[] content) {
    }

    private final StandInServer server = new StandInServer();
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final List<Patient> patients = new CopyOnWriteArrayList<>();
    private final List<Recording> recordings = new CopyOnWriteArrayList<>();
    private final List<WorkItem> workItems = new CopyOnWriteArrayList<>();
    private final List<Export> exports = new CopyOnWriteArrayList<>();
    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final Map<String, User> userModels = new ConcurrentHashMap<>();
    private final Map<String, byte[]> deviceInfos = new ConcurrentHashMap<>();
    private final Map<String, byte[]> performanceTests = new ConcurrentHashMap<>();
    private final Map<String, SettingsMap> settings = new ConcurrentHashMap<>();
    private volatile Duration clockOffset = Duration.ZERO;
    private volatile ZoneId zone = ZoneId.systemDefault();

    @SuppressWarnings("unchecked")
    public DataServer() {
        server.handle(SERVER_PATH + "/status", request -> Response.text(200, ServerConnection.API_VERSION));
        handleOperation("pdq/patient", args -> patients.stream()
                .filter(p -> Objects.equals(p.getPatientId(), args[0])).findFirst().orElse(null));
        handleOperation("pdq/visit", args -> patients.stream().flatMap(p -> p.getVisits().stream())
                .filter(v -> Objects.equals(v.getVisitId(), args[0])).findFirst().orElse(null));
        handleOperation("recording/list", args -> recordings.stream().filter(((Query<Recording>) args[0])::matches)
                .map(r -> new SimpleRecording(r.getId())).collect(Collectors.toCollection(ArrayList::new)));
        handleOperation("recording/get", args -> recordings.stream()
                .filter(r -> Objects.equals(r.getId(), args[0])).findFirst().orElse(null));
        handleOperation("worklist/list", args -> workItems.stream()
                .filter(w -> Objects.equals(w.getDeviceId(), args[0]) && w.getState() == args[1])
                .limit((Integer) args[2]).collect(Collectors.toCollection(ArrayList::new)));
        handleOperation("worklist/state", this::updateWorkItemState);
        handleOperation("datetime/now", args -> getDateTime());
        handleOperation("datetime/zone", args -> zone);
        handleOperation("device/keepalive", args -> {
            devices.put(((Device) args[0]).getSerialNumber(), (Device) args[0]);
            return null;
        });
        handleOperation("maintenance/enabled", args -> Boolean.FALSE);
        handleOperation("storage/insert", this::insert);
        handleOperation("usermanagement/login", args -> userModels.containsKey(args[0])
                && Objects.equals(users.get(args[0]), args[1]) ? new UserDTO(userModels.get(args[0])) : null);
        handleOperation("settings/store", args -> {
            settings.put(args[0] + "/" + args[1], (SettingsMap) args[2]);
            return null;
        });
        handleOperation("settings/load", args -> settings.getOrDefault(args[0] + "/" + args[1], new SettingsMap()));
        server.handle(REST_PATH, this::rest);
    }

    /**
     * Registers an operation below {@link #SERVER_PATH}: the function gets the call's arguments and returns the answer
     * (null for none, or a {@link Response} to refuse).
     */
    public void handleOperation(final String operation, final Function<Object[], Object> function) {
        server.handle(SERVER_PATH + "/" + operation, request -> {
            if (!users.isEmpty() && (request.user() == null
                    || !Objects.equals(users.get(request.user()), request.password()))) {
                return Response.text(401, "Unauthorized");
            }
            final Object answer = function.apply((Object[]) Bodies.deserialize(request.body()));
            return answer instanceof Response ? (Response) answer
                    : Response.ok(answer == null ? null : Bodies.serialize(answer));
        });
    }

    /** Starts on a free port the first time, on the same port after a stop; returns the port. */
    public int start() throws IOException {
        return server.start();
    }

    public void stop() {
        server.stop();
    }

    public int getPort() {
        return server.getPort();
    }

    /** The root URI, also the base of the end test REST requests. */
    public URI getUri() {
        return server.getUri();
    }

    public void addPatient(final Patient patient) {
        patients.add(patient);
    }

    public void addRecording(final Recording recording) {
        recordings.add(recording);
    }

    /** A work item of its device (with its visit and patient), in place of the one with the same job id. */
    public void addWorkItem(final WorkItem workItem) {
        workItems.removeIf(w -> Objects.equals(w.getJobId(), workItem.getJobId()));
        workItems.add(workItem);
    }

    /** The work item with the job id, null when there is none. */
    public WorkItem getWorkItem(final Long jobId) {
        return workItems.stream().filter(w -> Objects.equals(w.getJobId(), jobId)).findFirst().orElse(null);
    }

    /** From now on operations need the basic authorization of an added user. */
    public void addUser(final String name, final String password) {
        users.put(name, password);
    }

    /** A user who can log in on devices with the password (and authorizes operations like the other users). */
    public void addUser(final User user, final String password) {
        userModels.put(user.getUsername(), user);
        addUser(user.getUsername(), password);
    }

    /** The server's clock runs on from this date-time, in its zone. */
    public void setDateTime(final ZonedDateTime dateTime) {
        clockOffset = Duration.between(Instant.now(), dateTime.toInstant());
        zone = dateTime.getZone();
    }

    public ZonedDateTime getDateTime() {
        return ZonedDateTime.now(zone).plus(clockOffset);
    }

    /** The device with the serial number as its last keep-alive told it, or null. */
    public Device getDevice(final String serialNumber) {
        return devices.get(serialNumber);
    }

    public List<Export> getExports() {
        return List.copyOf(exports);
    }

    /** Served as the latest performance test details of the serial number (an XML bound DTO). */
    public void putPerformanceTestDetails(final String serialNumber, final Object details) {
        performanceTests.put(serialNumber, Bodies.toXml(details));
    }

    /** The device info uploaded for the serial number, read as the type, or null. */
    public <T> T getDeviceInfo(final String serialNumber, final Class<T> type) {
        final byte[] body = deviceInfos.get(serialNumber);
        return body == null ? null : Bodies.fromXml(body, type);
    }

    /** The settings of the level as last stored for the host or user name (null for global), or null. */
    public SettingsMap getSettings(final ESettingLevel level, final String owner) {
        return settings.get(level + "/" + owner);
    }

    private Object updateWorkItemState(final Object[] args) {
        final WorkItem workItem = workItems.stream()
                .filter(w -> Objects.equals(w.getDeviceId(), args[0]) && Objects.equals(w.getJobId(), args[1]))
                .findFirst().orElse(null);
        if (workItem == null) {
            return Response.text(404, "No work item " + args[1] + " of device " + args[0]);
        }
        workItem.setState((EWorkItemState) args[2]);
        return null;
    }

    private Object insert(final Object[] args) {
        final String fileName = (String) args[1];
        if (exports.stream().anyMatch(e -> e.fileName().equals(fileName))) {
            return Response.text(403, "Recording " + fileName + " already exists");
        }
        exports.add(new Export((PatientItemDTO) args[0], fileName, (byte[]) args[2]));
        return null;
    }

    /** serial/perftest/latest/details (GET), serial/device_info (POST); serial/license/applicationId is refused. */
    private Response rest(final StandInServer.Request request) {
        final String[] parts = request.path().split("/", 2);
        final String resource = parts.length > 1 ? parts[1] : "";
        if (resource.startsWith("license/")) {
            return Response.text(403, "No license key is handed out");
        }
        if ("GET".equals(request.method()) && "perftest/latest/details".equals(resource)) {
            return Response.ok(performanceTests.get(parts[0]));
        }
        if ("POST".equals(request.method()) && "device_info".equals(resource)) {
            deviceInfos.put(parts[0], request.body());
            return Response.ok(null);
        }
        return Response.text(404, "Not found: " + request.path());
    }
}

/*
 * Carries one snapshot of device information that is serialized to XML through JAXB and to JSON
 * through Jackson, both with snake_case names and the root name device_info. The creation time is
 * fixed when the object is built. The Versions and Identification parts are created eagerly and
 * have no setters, so callers fill them through their getters. Network interfaces and batteries
 * can only be appended. EndTestServerAPI posts the whole object and takes the path segment from
 * Identification's serial number.
 */
package ch.schiller.services.info;

import ch.schiller.dto.ISchillerDTO;
import ch.schiller.updater.dto.AdapterDateTime;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "device_info")
@JsonRootName("device_info")
public class DeviceInfoDTO implements ISchillerDTO {

    /**
     * Set at construction, not at upload, so an object that is kept around reports when it was
     * built. The adapter supplies the XML form, because JAXB has no built-in mapping for
     * ZonedDateTime.
     */
    @XmlElement(name = "created_on")
    @XmlJavaTypeAdapter(AdapterDateTime.class)
    @JsonProperty("created_on")
    private final ZonedDateTime createdOn = ZonedDateTime.now();

    @XmlElement(name = "license_string")
    private String licenseString;

    /**
     * Final and created eagerly, so getVersions never returns null and callers fill it in place.
     */
    private final Versions versions = new Versions();

    /**
     * Its serial number must be set before upload, because EndTestServerAPI builds the request
     * path from it.
     */
    private final Identification identification = new Identification();

    /**
     * In XML the list is wrapped as interfaces containing one network element per entry. JSON uses
     * the array name interfaces.
     */
    @XmlElementWrapper(name = "interfaces")
    @XmlElement(name = "network")
    @JsonProperty("interfaces")
    private final List<Network> networks = new ArrayList<>();

    /**
     * In XML the list is wrapped as batteries containing one battery element per entry.
     */
    @XmlElementWrapper(name = "batteries")
    @XmlElement(name = "battery")
    @JsonProperty("batteries")
    private final List<Battery> batteries = new ArrayList<>();

    public String getLicenseString() {
        return licenseString;
    }

    public void setLicenseString(String licenseString) {
        this.licenseString = licenseString;
    }

    public ZonedDateTime getCreatedOn() {
        return createdOn;
    }

    public Identification getIdentification() {
        return identification;
    }

    public Versions getVersions() {
        return versions;
    }

    /**
     * Appends without any check, so duplicates and nulls are kept. There is no way to remove or
     * read back entries.
     */
    public void addNetwork(Network network) {
        this.networks.add(network);
    }

    /**
     * Appends in call order, which is the order the batteries are serialized in.
     */
    public void addBattery(Battery battery) {
        this.batteries.add(battery);
    }

    /**
     * Groups the version strings. Each one stays null until its setter is called.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static final class Versions {
        /**
         * Every field here carries the same name in XML and JSON.
         */
        @XmlElement(name = "software_version")
        @JsonProperty("software_version")
        private String softwareVersion;

        @XmlElement(name = "software_id")
        @JsonProperty("software_id")
        private String softwareId;

        @XmlElement(name = "hardware_id")
        @JsonProperty("hardware_id")
        private String hardwareId;

        @XmlElement(name = "hardware_revision")
        @JsonProperty("hardware_revision")
        private String hardwareRevision;

        @XmlElement(name = "etm_version")
        @JsonProperty("etm_version")
        private String etmVersion;

        @XmlElement(name = "lqm_version")
        @JsonProperty("lqm_version")
        private String lqmVersion;

        @XmlElement(name = "sqdl_version")
        @JsonProperty("sqdl_version")
        private String sqdlVersion;

        @XmlElement(name = "printer_version")
        @JsonProperty("printer_version")
        private String printerVersion;

        public String getSoftwareVersion() {
            return softwareVersion;
        }

        public void setSoftwareVersion(String softwareVersion) {
            this.softwareVersion = softwareVersion;
        }

        public String getSoftwareId() {
            return softwareId;
        }

        public void setSoftwareId(String softwareId) {
            this.softwareId = softwareId;
        }

        public String getHardwareId() {
            return hardwareId;
        }

        public void setHardwareId(String hardwareId) {
            this.hardwareId = hardwareId;
        }

        public String getHardwareRevision() {
            return hardwareRevision;
        }

        public void setHardwareRevision(String hardwareRevision) {
            this.hardwareRevision = hardwareRevision;
        }

        public String getEtmVersion() {
            return etmVersion;
        }

        public void setEtmVersion(String etmVersion) {
            this.etmVersion = etmVersion;
        }

        public String getLqmVersion() {
            return lqmVersion;
        }

        public void setLqmVersion(String lqmVersion) {
            this.lqmVersion = lqmVersion;
        }

        public String getSqdlVersion() {
            return sqdlVersion;
        }

        public void setSqdlVersion(String sqdlVersion) {
            this.sqdlVersion = sqdlVersion;
        }

        public String getPrinterVersion() {
            return printerVersion;
        }

        public void setPrinterVersion(String printerVersion) {
            this.printerVersion = printerVersion;
        }
    }

    /**
     * Groups the strings that identify the device and its application, all null until set.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static final class Identification {
        /**
         * Becomes the path segment of the device-info upload request.
         */
        @XmlElement(name = "serial_number")
        @JsonProperty("serial_number")
        private String serialNumber;

        @XmlElement(name = "device_id")
        @JsonProperty("device_id")
        private String deviceId;

        @XmlElement(name = "device_model")
        @JsonProperty("device_model")
        private String deviceModel;

        /**
         * Carried as plain data here. EndTestServerAPI.getLicenseKey takes its application id as a
         * separate argument.
         */
        @XmlElement(name = "application_id")
        @JsonProperty("application_id")
        private String applicationId;

        @XmlElement(name = "cpu_board_serial")
        @JsonProperty("cpu_board_serial")
        private String cpuBoardSerial;

        public String getSerialNumber() {
            return serialNumber;
        }

        public void setSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public String getDeviceModel() {
            return deviceModel;
        }

        public void setDeviceModel(String deviceModel) {
            this.deviceModel = deviceModel;
        }

        public String getApplicationId() {
            return applicationId;
        }

        public void setApplicationId(String applicationId) {
            this.applicationId = applicationId;
        }

        public String getCpuBoardSerial() {
            return cpuBoardSerial;
        }

        public void setCpuBoardSerial(String cpuBoardSerial) {
            this.cpuBoardSerial = cpuBoardSerial;
        }
    }

    /**
     * Describes one network interface by its name, MAC address and IPv4 address, all kept as
     * unparsed strings.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static final class Network {
        @XmlElement(name = "name")
        @JsonProperty("name")
        private String name;

        @XmlElement(name = "mac_address")
        @JsonProperty("mac_address")
        private String macAddress;

        @XmlElement(name = "ipv4_address")
        @JsonProperty("ipv4_address")
        private String ipv4Address;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getMacAddress() {
            return macAddress;
        }

        public void setMacAddress(String macAddress) {
            this.macAddress = macAddress;
        }

        public String getIpv4Address() {
            return ipv4Address;
        }

        public void setIpv4Address(String ipv4Address) {
            this.ipv4Address = ipv4Address;
        }
    }

    /**
     * Holds a single battery's serial number.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static final class Battery {
        /**
         * The Java field name differs from the serialized name battery_serial_number, which is
         * used in both formats.
         */
        @XmlElement(name = "battery_serial_number")
        @JsonProperty("battery_serial_number")
        private String batterySerial;

        public String getBatterySerial() {
            return batterySerial;
        }

        public void setBatterySerial(String batterySerial) {
            this.batterySerial = batterySerial;
        }
    }
}

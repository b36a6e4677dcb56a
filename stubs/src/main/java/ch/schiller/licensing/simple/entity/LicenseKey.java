// Stand-in for the maker's licensing library (ch.schiller.licensing.simple.entity.LicenseKey): the licence key file's
// content, an XML document with the application id, the host id (the device serial number) and the key.
package ch.schiller.licensing.simple.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "licenseKey")
@XmlAccessorType(XmlAccessType.FIELD)
public class LicenseKey {

    private String applicationId;
    private String hostId;
    private String key;

    public LicenseKey() {
    }

    public LicenseKey(final String applicationId, final String hostId, final String key) {
        this.applicationId = applicationId;
        this.hostId = hostId;
        this.key = key;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getHostId() {
        return hostId;
    }

    public String getKey() {
        return key;
    }
}

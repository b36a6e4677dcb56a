// Stand-in for the maker's updater model (ch.schiller.updater.model.manifest.Manifest): one release of an
// application: its version, the hardware revisions it supports and its modules.
package ch.schiller.updater.model.manifest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "manifest")
@XmlAccessorType(XmlAccessType.FIELD)
public class Manifest {

    private String applicationId;
    private long versionId;
    @XmlElement(name = "hardwareRevision")
    private List<Integer> hardwareRevisions = new ArrayList<>();
    @XmlElement(name = "module")
    private List<Module> modules = new ArrayList<>();

    public Manifest() {
    }

    public Manifest(final String applicationId, final long versionId, final List<Integer> hardwareRevisions,
                    final Module... modules) {
        this.applicationId = applicationId;
        this.versionId = versionId;
        this.hardwareRevisions = new ArrayList<>(hardwareRevisions);
        this.modules = new ArrayList<>(Arrays.asList(modules));
    }

    public String getApplicationId() {
        return applicationId;
    }

    /** The version as a number that grows with each release. */
    public long getVersionId() {
        return versionId;
    }

    public List<Module> getModules() {
        return modules;
    }

    /** The release is one of the application and lists the hardware revision. */
    public boolean supports(final String applicationId, final int hardwareRevision) {
        return Objects.equals(this.applicationId, applicationId) && hardwareRevisions.contains(hardwareRevision);
    }
}

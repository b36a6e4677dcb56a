package ch.schiller.services.endtest;

import ch.schiller.dto.ISchillerDTO;
import ch.schiller.updater.dto.AdapterDateTime;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.time.ZonedDateTime;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The details of the latest performance test of a device as the end test server reports them.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "performance_test_details")
@JsonRootName("performance_test_details")
public class PerformanceTestDetailsDTO implements ISchillerDTO {

    @XmlElement(name = "tested_on")
    @XmlJavaTypeAdapter(AdapterDateTime.class)
    @JsonProperty("tested_on")
    private ZonedDateTime testedOn;

    @XmlElement(name = "passed")
    @JsonProperty("passed")
    private boolean passed;

    public ZonedDateTime getTestedOn() {
        return testedOn;
    }

    public void setTestedOn(ZonedDateTime testedOn) {
        this.testedOn = testedOn;
    }

    public boolean isPassed() {
        return passed;
    }

    public void setPassed(boolean passed) {
        this.passed = passed;
    }
}

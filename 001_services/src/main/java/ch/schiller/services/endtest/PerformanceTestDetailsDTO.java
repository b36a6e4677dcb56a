package ch.schiller.services.endtest;

import ch.schiller.dto.ISchillerDTO;

import com.fasterxml.jackson.annotation.JsonRootName;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The details of the latest performance test of a device as the end test server reports them.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "performance_test_details")
@JsonRootName("performance_test_details")
public class PerformanceTestDetailsDTO implements ISchillerDTO {
}

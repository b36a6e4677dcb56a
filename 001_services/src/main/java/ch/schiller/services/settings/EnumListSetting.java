/*
 * JAXB-bound holder that stores a list of enum constants by name, so the XML contains only
 * constant names in "values" elements. Names are turned back into constants with the enum class
 * supplied to getValues.
 */
package ch.schiller.services.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple settings object for storing a list of enumerations.
 */
@XmlRootElement(name = "enumlist")
@XmlAccessorType(XmlAccessType.FIELD)
public final class EnumListSetting<T extends Enum<T>> implements IXMLSetting {

  private static final Logger LOG = LoggerFactory.getLogger(EnumListSetting.class);

  /**
   * Bound through field access; the list object itself is final and only its contents change.
   */
  @XmlElement(name = "values")
  private final List<String> values = new ArrayList<>();

  /**
   * No-argument constructor for JAXB.
   */
  public EnumListSetting() {
  }

  public EnumListSetting(final List<T> enumValues) {
    this.setValues(enumValues);
  }

  public void setValues(final List<T> enumValues) {
    // Replaces rather than appends, keeping the order of enumValues; a null element makes
    // value.name() throw.
    this.values.clear();
    this.values.addAll(enumValues.stream().map(value -> value.name()).collect(Collectors.toList()));
  }

  /**
   * Names that no longer match a constant of classType are logged and skipped, so the result can
   * be shorter. Example: stored ["RED","PURPLE"] with an enum of {RED, GREEN} yields [RED].
   */
  public List<T> getValues(Class<T> classType) {
    List<T> enumValues = new ArrayList<>();

    for (String value : this.values) {
      try {
        enumValues.add(Enum.valueOf(classType, value));
      } catch (IllegalArgumentException ex) {
        LOG.warn("Enum value {} not found in enum {}", value, classType.getSimpleName(), ex);
      }
    }

    return enumValues;
  }

  /**
   * Equality and hash depend only on the ordered list of names, not on the enum type.
   */
  @Override
  public int hashCode() {
    int hash = 3;
    hash = 89 * hash + Objects.hashCode(this.values);
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final EnumListSetting<?> other = (EnumListSetting<?>) obj;
    if (!Objects.equals(this.values, other.values)) {
      return false;
    }
    return true;
  }

}

/*
 * Stores a setting as XML text and uses JAXB to turn it into an object of the given bound classes
 * and back. One JAXBContext is built lazily from those classes and reused by every conversion, and
 * each call makes its own marshaller or unmarshaller. When reading fails, the code falls back to
 * the default value. When writing fails, the JAXB error becomes an IllegalArgumentException.
 */
package ch.schiller.services.settings;

import ch.schiller.settings.model.ESettingLevel;
import ch.schiller.settings.model.ISettingKeyProvider;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class XMLSettingsProperty<T extends IXMLSetting> extends SettingsPropertyBase<T> {
    
    private static final Logger LOG = LoggerFactory.getLogger(XMLSettingsProperty.class);
    
    private final Class<?>[] xmlClasses;
    private JAXBContext jaxbContext = null;
    
    XMLSettingsProperty(ESettingLevel level, Class<? extends ISettingKeyProvider> settingProviderClass
            , String settingsKey, boolean needsRestart
            , T defaultValue, Class<?>...xmlClasses) {
        super(level, settingProviderClass, settingsKey, needsRestart, defaultValue);
        this.xmlClasses = xmlClasses;
    }
    
    /**
     * Synchronized so that concurrent first conversions build only one context; later calls return
     * the cached instance.
     */
    private synchronized JAXBContext getJAXBContext() throws JAXBException {
        if (jaxbContext == null) {
            jaxbContext = JAXBContext.newInstance(xmlClasses);
        }
        return jaxbContext;
    }
    
    @Override
    public T convertToObject(String propertyValue) {
        if (propertyValue == null) {
            return null;
        }
        try {
            Unmarshaller unmarshaller = getJAXBContext().createUnmarshaller();
            Object value = unmarshaller.unmarshal(new StringReader(propertyValue));
            return (T) value;
        } catch (Exception e) {
            // Catches any Exception, including a malformed document or a failure to build the
            // context. It logs the error and returns the default, so bad stored text gives the
            // default instead of throwing.
            LOG.error("Error unmarshalling setting value", e);
            return getDefaultValue();
        }
    }
    
    @Override
    public String convertToString(T objectValue) {
        if (objectValue == null) {
            return null;
        }
        try {
            Marshaller marshaller = getJAXBContext().createMarshaller();
            // Makes the stored XML indented across several lines rather than written as one line.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            StringWriter writer = new StringWriter();
            marshaller.marshal(objectValue, writer);
            return writer.getBuffer().toString();
        } catch (JAXBException e) {
            throw new IllegalArgumentException("error marshalling entity [" + objectValue.getClass() + "]", e);
        }
    }
    
    /**
     * Gives null when the current value is null, because convertToString returns null for a null
     * object.
     */
    public String getAsXMLString() {
        return convertToString(getValue());
    }
}

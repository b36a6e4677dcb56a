// Stand-in for the maker's updater model (ch.schiller.updater.model.image.Image): one image file of a module, for a
// range of hardware ids and some languages.
package ch.schiller.updater.model.image;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
public class Image {

    private String file;
    private long size;
    private Long supportedHardwareIdMin;
    private Long supportedHardwareIdMax;
    @XmlElement(name = "language")
    @XmlJavaTypeAdapter(LanguageAdapter.class)
    private List<Locale> languages = new ArrayList<>();

    public Image() {
    }

    /** An image for the hardware ids min to max (null: open) and the languages. */
    public Image(final String file, final long size, final Long supportedHardwareIdMin, final Long supportedHardwareIdMax,
                 final Locale... languages) {
        this.file = file;
        this.size = size;
        this.supportedHardwareIdMin = supportedHardwareIdMin;
        this.supportedHardwareIdMax = supportedHardwareIdMax;
        this.languages = new ArrayList<>(Arrays.asList(languages));
    }

    /** The file name, in the update file and on the update server. */
    public String getFile() {
        return file;
    }

    public long getSize() {
        return size;
    }

    public Long getSupportedHardwareIdMin() {
        return supportedHardwareIdMin;
    }

    public Long getSupportedHardwareIdMax() {
        return supportedHardwareIdMax;
    }

    public List<Locale> getLanguages() {
        return languages;
    }

    /** A language as its IETF language tag, e.g. "de-CH". */
    public static class LanguageAdapter extends XmlAdapter<String, Locale> {

        @Override
        public Locale unmarshal(final String tag) {
            return Locale.forLanguageTag(tag);
        }

        @Override
        public String marshal(final Locale locale) {
            return locale.toLanguageTag();
        }
    }
}

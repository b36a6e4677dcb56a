// Stand-in for the maker's updater model (ch.schiller.updater.model.manifest.Module): a part of the device software
// and the images it comes in.
package ch.schiller.updater.model.manifest;

import ch.schiller.updater.model.image.Image;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class Module {

    private String name;
    @XmlElement(name = "image")
    private List<Image> images = new ArrayList<>();

    public Module() {
    }

    public Module(final String name, final Image... images) {
        this.name = name;
        this.images = new ArrayList<>(Arrays.asList(images));
    }

    public String getName() {
        return name;
    }

    public List<Image> getImages() {
        return images;
    }
}

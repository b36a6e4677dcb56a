// Stand-in for the maker's data model (ch.schiller.ecg.pdms.model.SimpleRecording): a recording as listed by a query,
// with its id only.
package ch.schiller.ecg.pdms.model;

import java.io.Serializable;

public class SimpleRecording implements Serializable {

    private final String id;

    public SimpleRecording(final String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

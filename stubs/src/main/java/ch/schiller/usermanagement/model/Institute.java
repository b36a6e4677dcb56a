// Stand-in for the maker's user management model (ch.schiller.usermanagement.model.Institute): a hospital or practice.
package ch.schiller.usermanagement.model;

import java.io.Serializable;

public class Institute implements Serializable {

    private final String ident;

    public Institute(final String ident) {
        this.ident = ident;
    }

    public String getIdent() {
        return ident;
    }
}

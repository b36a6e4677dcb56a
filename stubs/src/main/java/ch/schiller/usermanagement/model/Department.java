// Stand-in for the maker's user management model (ch.schiller.usermanagement.model.Department): a department of an
// institute.
package ch.schiller.usermanagement.model;

import java.io.Serializable;

public class Department implements Serializable {

    private final String ident;
    private final Institute institute;

    public Department(final String ident, final Institute institute) {
        this.ident = ident;
        this.institute = institute;
    }

    public String getIdent() {
        return ident;
    }

    public Institute getInstitute() {
        return institute;
    }
}

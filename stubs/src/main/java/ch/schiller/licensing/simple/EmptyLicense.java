// Stand-in for the maker's licensing library (ch.schiller.licensing.simple.EmptyLicense): the licence without a key,
// which grants nothing.
package ch.schiller.licensing.simple;

import java.time.LocalDate;

public class EmptyLicense implements ILicense {

    public EmptyLicense(final String applicationId, final String hostId) {
    }

    @Override
    public boolean getOption(final String optionId) {
        return false;
    }

    @Override
    public LocalDate getExpirationDate() {
        return null;
    }

    @Override
    public boolean isTrial() {
        return false;
    }
}

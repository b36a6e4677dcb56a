// Stand-in for the maker's licensing library (ch.schiller.licensing.simple.ILicense): a licence and the options it
// grants.
package ch.schiller.licensing.simple;

import java.time.LocalDate;

public interface ILicense {

    boolean getOption(String optionId);

    /** The last day the licence is valid, null when it does not expire. */
    LocalDate getExpirationDate();

    boolean isTrial();
}

// Stand-in for the maker's ECG library (ch.schiller.ecg.ELeadConfiguration): the lead sets an ECG device records.
package ch.schiller.ecg;

import java.util.List;

public enum ELeadConfiguration {
    UNDEFINED,
    LEADS_3("I", "II", "III"),
    LEADS_12("I", "II", "III", "aVR", "aVL", "aVF", "V1", "V2", "V3", "V4", "V5", "V6");

    private final List<String> leadNames;

    ELeadConfiguration(final String... leadNames) {
        this.leadNames = List.of(leadNames);
    }

    /** The names of the leads recorded in this configuration, in channel order. */
    public List<String> getLeadNames() {
        return leadNames;
    }
}

// Stand-in for the maker's data model (ch.schiller.ecg.pdms.model.filter.EApplicableFilter): the display filter the
// user chooses for the ECG.
package ch.schiller.ecg.pdms.model.filter;

public enum EApplicableFilter {
    OFF,
    LP_25HZ,
    LP_40HZ,
    LP_150HZ,
    RNSF,
    ANC
}

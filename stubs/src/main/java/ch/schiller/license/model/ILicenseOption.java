// Stand-in for the maker's licence model (ch.schiller.license.model.ILicenseOption): an option as the licence key
// names it.
package ch.schiller.license.model;

public interface ILicenseOption {

    /** The id the licence grants the option under. */
    String getId();
}

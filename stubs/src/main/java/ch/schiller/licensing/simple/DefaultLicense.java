// Stand-in for the maker's licensing library (ch.schiller.licensing.simple.DefaultLicense): the licence a key unlocks.
// The maker's key check cannot be had, so the stand-in accepts no key: every key is refused.
package ch.schiller.licensing.simple;

import ch.schiller.licensing.simple.exception.LicenseException;

public class DefaultLicense extends EmptyLicense {

    /**
     * @throws LicenseException always: no key is accepted
     */
    public DefaultLicense(final String applicationId, final String hostId, final String key) throws LicenseException {
        super(applicationId, hostId);
        throw new LicenseException(String.format("Invalid license key for application %s and host %s", applicationId, hostId));
    }
}

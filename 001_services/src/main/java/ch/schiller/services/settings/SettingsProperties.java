/*
 * Static access to the ISettings implementation registered in ServiceLookup.
 * getSettingsImplementation throws IllegalStateException when none is registered, so it never
 * returns null.
 */
package ch.schiller.services.settings;

import ch.schiller.commons.lookup.ServiceLookup;

import javax.annotation.Nonnull;

public final class SettingsProperties {

    private SettingsProperties() {
        // Factory class
    }

    @Nonnull
    public static ISettings getSettingsImplementation() {
        return ServiceLookup.lookupOptional(ISettings.class)
                .orElseThrow(() -> new IllegalStateException("No ISettings implementation found in central lookup"));
    }
}

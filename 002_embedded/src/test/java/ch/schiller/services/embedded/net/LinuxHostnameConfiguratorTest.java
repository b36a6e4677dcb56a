package ch.schiller.services.embedded.net;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** A blank hostname is refused before /etc/hostname is opened (the write itself is not run by tests). */
class LinuxHostnameConfiguratorTest {

    @Test
    void refusesBlankHostnames() {
        final LinuxHostnameConfigurator configurator = new LinuxHostnameConfigurator();
        // Null, empty and whitespace-only (a tab included) all count as blank and must throw.
        for (final String hostname : new String[] {null, "", " \t"}) {
            assertThrows(IllegalArgumentException.class, () -> configurator.storeHostname(hostname));
        }
    }
}
